/*
 * Holds a message's title and body as two public strings.
 */
package com.elnelor.struct;

/**
 * Message Information
 */
public class MSG_INFO
{
    public String title;
    public String body;
}
