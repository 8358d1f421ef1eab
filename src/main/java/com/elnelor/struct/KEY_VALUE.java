/*
 * Pairs a string key with a string value, both public.
 */
package com.elnelor.struct;

/**
 * 键值对结构（字符串键）
 */
public class KEY_VALUE
{
    public String key;
    public String value;
}
