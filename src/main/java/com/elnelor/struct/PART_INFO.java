/*
 * One part of a lesson: its title, image, name and start page.
 */
package com.elnelor.struct;

/**
 * Part Information
 */
public class PART_INFO
{
    public String title;
    public String imageName;
    public String partName;
    public int startPage;
}
