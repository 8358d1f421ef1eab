package com.elnelor.dialog;

/**
 * One list row: display label, start page stored as lessonId, and page category.
 */
class CategoryItem
{
    String label;
    int lessonId;
    int extraId;
    String category;
}
