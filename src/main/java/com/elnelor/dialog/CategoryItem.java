package com.elnelor.dialog;

/**
 * One list row: display label, start page, and page category.
 */
class CategoryItem
{
    String label;
    int startPage;
    int extraId;
    String category;
}
