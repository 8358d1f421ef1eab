/*
 * One lesson: its titles, image, unit and start page, finished and locked flags, and a list of
 * parts that starts out empty.
 */
package com.elnelor.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Lesson Information
 */
public class LESSON_INFO
{
    public String title;
    public String lessonName;
    public String imageName;
    public boolean finished;
    public boolean locked;
    public int unitNo;
    public int startPage;

    public List<PART_INFO> parts = new ArrayList<PART_INFO>();
}
