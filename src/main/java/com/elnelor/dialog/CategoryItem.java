package com.elnelor.dialog;

/**
 * One list row: display label, start page stored as startPage, and page category.
 */
class CategoryItem
{
    String label;
    int startPage;
    int extraId;
    String category;
}
