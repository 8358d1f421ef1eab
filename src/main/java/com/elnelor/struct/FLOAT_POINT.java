/*
 * A mutable pair of float coordinates; both fields start at zero.
 */
package com.elnelor.struct;

/**
 * 浮点坐标点（精确坐标）
 */
public class FLOAT_POINT
{
    public float x;
    public float y;
}
