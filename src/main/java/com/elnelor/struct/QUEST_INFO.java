package com.elnelor.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * 题目信息结构
 * 描述答题系统中的一道题目信息
 */
public class QUEST_INFO
{
    public String correctAnswer;
    public String wordKey;
    public String waveFile;
    public String prompt;

    public boolean marked;

    public int index;
    public int questionType;
    public int errorBits;
    public int optionCount;
    public int trackIndex;

    /**
     * Starts empty; optionCount tells how many options it holds.
     */
    public List<String> options = new ArrayList<String>();
}
