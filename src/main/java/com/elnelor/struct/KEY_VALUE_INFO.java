/*
 * A string key and value plus a free-text description, all public.
 */
package com.elnelor.struct;

/**
 * 键值描述对结构
 * 包含键、值和描述信息
 */
public class KEY_VALUE_INFO
{
    public String key;
    public String value;
    public String description;
}
