/*
 * Plain record for one ad: title, position tag, image file name and extra text.
 */
package com.elnelor.dialog;

class AdItem
{
    String title;
    int tag;
    String fileName;
    String extra;
}
