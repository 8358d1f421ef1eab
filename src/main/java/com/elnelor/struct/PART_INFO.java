package com.elnelor.struct;

/**
 * Part Information
 */
public class PART_INFO
{
    public String title;
    public String imageName;
    public String audioName;
    /**
     * Start page of this part.
     */
    public int startPage;
}
