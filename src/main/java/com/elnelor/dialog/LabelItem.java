/*
 * Plain record for one label row: text, tag, extra id, checked flag.
 */
package com.elnelor.dialog;

class LabelItem
{
    String label;
    int tag;
    int extraId;

    boolean checked;
}
