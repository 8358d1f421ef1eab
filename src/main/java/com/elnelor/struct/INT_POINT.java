/*
 * A mutable pair of int coordinates; UI_INFO uses it for positions and sizes.
 */
package com.elnelor.struct;

/**
 * 整数坐标点（基础坐标点）
 */
public class INT_POINT
{
    public int x;
    public int y;
}
