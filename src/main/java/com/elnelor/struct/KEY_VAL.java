/*
 * Pairs an int key with a string value, both public.
 */
package com.elnelor.struct;

/**
 * 键值对结构（数字键）
 * 用于存储整数类型的键值对
 */
public class KEY_VAL
{
    public int key;
    public String value;
}
