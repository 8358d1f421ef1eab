/*
 * A quiz screen that shows questions loaded from the local database one at a time. Each question
 * is answered either with choice buttons or with a typed answer. Each answer is stored in
 * questionStatus and in the question's errorBits, which are saved through saveWordMark. The score
 * label and the answer card grid are rebuilt from questionStatus. Navigation moves currentIndex by
 * prev, next, card cells or a timed auto-advance, and each move calls showQuestion. In pinyin mode
 * the on-screen keyboard fills answerEdit and builds tone selectors for its vowels, and a
 * background RefreshTask polls the word player until closeDialog stops it.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGPoint;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsSwitch;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.QUEST_INFO;

import java.util.ArrayList;
import java.util.List;

public class TestDialog extends BaseDialog {
    /**
     * Filled by database.loadQuestions in the constructor and read in list order; currentIndex and
     * the card cell indexes point into it and into questionStatus alike.
     */
    List<QUEST_INFO> questions = new ArrayList<QUEST_INFO>();
    // per question: 0 = unanswered, 1 = answered correctly, 2 = answered wrongly
    int[] questionStatus = new int[GlobalCache.maxBitmapSize];
    /**
     * Each button's tag is its own index as a string, which choiceListener parses back to pick the
     * option at the same position in quest.options.
     */
    fsButton[] choiceButtons = new fsButton[GlobalCache.gridColumns];
    /**
     * maxLetterSlots is static, so it already holds 3 when this instance field is sized. Slots are
     * created lazily by addLetter and are reused after clearLetters hides them.
     */
    fsSwitch[] letterSlots = new fsSwitch[maxLetterSlots];
    /**
     * Number of slots in use for the current typed answer, from 0 up to maxLetterSlots.
     */
    int letterCount = 0;

    View.OnClickListener letterSlotListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                int index;
                String value;
                // Each slot's tag is "index,vowel", where vowel is the text the slot last put into
                // the answer.
                String[] parts = StrCls.split(widget.getTag().toString(), ",");
                index = StrCls.parseInt(parts[0]);
                value = parts[1];
                int selectedIndex = letterSlots[index].getSelectedIndex();
                String selectedLabel = letterSlots[index].getLabel(selectedIndex);
                String answer = answerEdit.getText();
                // The vowel is swapped for the newly chosen label. For example, with tag "0,a" and
                // "ǎ" chosen, "hao" becomes "hǎo"; replaceAll changes every match, not just one.
                answer = answer.replaceAll(value, selectedLabel);
                answerEdit.setText(answer);
                // The tag is rewritten to the new label so that the next switch finds and replaces
                // what is now in the text, e.g. "0,ǎ".
                letterSlots[index].setTag(String.format("%d,%s", index, selectedLabel));
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }
        }
    };

    /**
     * Set on the keyboard only in pinyin mode.
     */
    View.OnClickListener keyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                // The "return" key turns the typed letters into tone selectors. Any other key
                // copies the keyboard's text into answerEdit.
                if (widget.getTag().toString().equals("return")) {
                    hintLabel.text = "";
                    clearLetters();
                    // ü is mapped to v only in this local copy, so one ASCII test can catch it;
                    // answerEdit keeps ü, and addLetter maps 'v' back to ü labels. For example,
                    // "nü" gives one 'v' slot and "xiong" gives 'i' then 'o'.
                    String text = answerEdit.getText().replaceAll("ü", "v");
                    for (int i = 0; i < text.length(); i++) {
                        char ch = text.charAt(i);
                        if (ch == 'a' || ch == 'e' || ch == 'i' || ch == 'o' || ch == 'u' || ch == 'v') {
                            addLetter(ch);
                        }
                    }
                } else {
                    answerEdit.setText(GlobalCache.keyBoard.text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener backHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                // Goes through the overridden closeDialog, so the polling thread and the word
                // sound stop too.
                closeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener playAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                // Nothing plays when trackIndex is negative or no wave track is found for the waveFile.
                QUEST_INFO quest = questions.get(currentIndex);
                if (quest.trackIndex >= 0) {
                    FLOAT_POINT wave = database.getWordWaveTrack(quest.waveFile, quest.trackIndex);
                    if (wave != null) {
                        // The track's x and y are scaled by 1000 and truncated, e.g. 1.25 and 2.5
                        // become 1250 and 2500.
                        int start = (int) (wave.x * 1000);
                        int end = (int) (wave.y * 1000);
                        // Any running playback is stopped first, so repeated taps restart the clip
                        // instead of overlapping.
                        wordPlayer.stop();
                        // A new waveFile is loaded by name "word_<waveFile>" with its range. A
                        // repeat of the word last loaded only replays the range through playRange.
                        // lastWord starts as "".
                        if (!lastWord.equals(quest.waveFile)) {
                            wordPlayer.startPosition = start;
                            wordPlayer.endPosition = end;
                            String fileName = String.format("word_%s", quest.waveFile);
                            wordPlayer.playName(fileName);
                            lastWord = quest.waveFile;
                        } else {
                            wordPlayer.playRange(start, end);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener choiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                // The tag is the button's index, set in the constructor loop.
                int choiceIndex = StrCls.parseInt(widget.getTag().toString());
                QUEST_INFO quest = questions.get(currentIndex);
                // The option text must equal correctAnswer exactly; no normalization is applied
                // here, unlike typed answers.
                if (quest.options.get(choiceIndex).equals(quest.correctAnswer)) {
                    // The second argument means "wrong", so false records a right answer.
                    recordResult(currentIndex, false);
                    showChoiceMark(choiceIndex, true);
                    scheduleAutoAdvance();
                    coinSound.playName("m_money.mp3");
                } else {
                    recordResult(currentIndex, true);
                    showChoiceMark(choiceIndex, false);
                    hitSound.playName("hit_mallet.mp3");
                    // The right answer is shown after a miss only when the user setting showAnswer
                    // converts to true.
                    if (StrCls.intToBool(database.userSettings.showAnswer)) {
                        hintLabel.text = String.format("正确答案：%s", quest.correctAnswer);
                    }
                }
                // The score is recounted from questionStatus after each answer.
                updateScore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                String answer = answerEdit.getText();
                QUEST_INFO quest = questions.get(currentIndex);
                // Both sides pass through normalizeAnswer before comparing.
                if (isAnswerCorrect(answer, quest.correctAnswer)) {
                    recordResult(currentIndex, false);
                    // Typed answers have no button of their own, so the mark is placed beside
                    // choice button 0, whose bounds still exist while it is locked.
                    showChoiceMark(0, true);
                    scheduleAutoAdvance();
                    coinSound.playName("m_money.mp3");
                } else {
                    recordResult(currentIndex, true);
                    showChoiceMark(0, false);
                    hitSound.playName("hit_mallet.mp3");
                    if (StrCls.intToBool(database.userSettings.showAnswer)) {
                        hintLabel.text = String.format("正确答案：%s", quest.correctAnswer);
                    }
                }
                updateScore();
                // The keyboard is turned off after any submit, right or wrong; the constructor
                // also starts it disabled.
                GlobalCache.keyBoard.enabled = false;
            } catch (Exception ignored) {
            }
        }
    };

    View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                if (currentIndex > 0) {
                    // Clearing autoAdvance makes a pending timer from a right answer do nothing,
                    // so a manual move is not followed by a second jump.
                    autoAdvance = false;
                    currentIndex--;
                    showQuestion(currentIndex);
                    refreshCardView();
                }
            } catch (Exception ignored) {
            }
        }
    };

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                if (currentIndex < questionCount - 1) {
                    autoAdvance = false;
                    currentIndex++;
                    showQuestion(currentIndex);
                    refreshCardView();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Runs from the timer started in scheduleAutoAdvance. It moves on only if no prev or next tap
     * cleared the flag in the meantime and a later question exists.
     */
    View.OnClickListener autoAdvanceListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                if (autoAdvance && currentIndex < questionCount - 1) {
                    currentIndex++;
                    showQuestion(currentIndex);
                    refreshCardView();
                }
            } catch (Exception ignored) {
            }
        }
    };

    View.OnClickListener cardToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                // refreshCardView does nothing while the card is off, so turning it on refreshes
                // the cells and selection at once.
                cardView.enabled = !cardView.enabled;
                refreshCardView();
            } catch (Exception ignored) {
            }
        }
    };

    View.OnClickListener showAnswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                // Revealing the answer counts as a wrong answer. A question already answered right
                // goes from 1 to 2, and its error bit is set and saved.
                recordResult(currentIndex, true);
                updateScore();
                QUEST_INFO quest = questions.get(currentIndex);
                // For choice questions the right option is marked, with the first match winning.
                // For typed questions the answer text is shown, whatever the showAnswer setting.
                if (quest.optionCount > 0) {
                    for (int i = 0; i < quest.optionCount; i++) {
                        if (quest.options.get(i).equals(quest.correctAnswer)) {
                            showChoiceMark(i, true);
                            hitSound.playName("hit_mallet.mp3");
                            break;
                        }
                    }
                } else {
                    hintLabel.text = String.format("正确答案：%s", quest.correctAnswer);
                    hitSound.playName("hit_mallet.mp3");
                }
            } catch (Exception ignored) {
            }
        }
    };

    View.OnClickListener markListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                QUEST_INFO quest = questions.get(currentIndex);
                quest.marked = !quest.marked;
                // The mark is saved as 1 or 0 under "mark", keyed by the question's wordKey and
                // index.
                database.saveWordMark(quest.wordKey, quest.index, "mark", StrCls.boolToInt(quest.marked));
                updateMarkIcon(quest.marked);
            } catch (Exception ignored) {
            }
        }
    };

    View.OnClickListener cardGridListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            try {
                int index = StrCls.parseInt(widget.getTag().toString());
                // Indexes outside the loaded questions are ignored. The card is not refreshed
                // here, and autoAdvance is left as it is.
                if (index >= 0 && index < questionCount) {
                    currentIndex = index;
                    showQuestion(currentIndex);
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so database is ready when the
     * constructor uses it. The listeners above read these fields only when clicked.
     */
    SyncClient syncClient = GlobalCache.syncClient;
    LocalDatabase database = GlobalCache.database;
    KeyData keyData = GlobalCache.keyData;
    DebugCls debugLog = GlobalCache.debug;

    /**
     * Position in questions and questionStatus of the question on screen.
     */
    int currentIndex;
    /**
     * waveFile whose audio was last loaded into wordPlayer. The play handler compares against it
     * to choose between a full load and a range replay.
     */
    String lastWord;
    /**
     * Fixed at construction from isChineseBook. It selects the answer normalization, the keyboard
     * handler and the listen-write hint.
     */
    boolean pinyinMode;

    fsImage markIcon;
    fsImage errorIcon;
    fsButton audioButton;
    fsEdit questionEdit;
    fsEdit answerEdit;
    fsButton submitButton;
    fsLabel hintLabel;
    fsImage rightIcon;
    fsImage wrongIcon;
    fsLabel scoreLabel;

    fsButton prevButton;
    fsButton markButton;
    fsButton nextButton;

    anAudio wordPlayer;
    RefreshTask refreshTask;
    anAudio coinSound;
    anAudio hitSound;

    /**
     * Count returned by loadQuestions. It bounds navigation, the score and card loops, and the
     * card grid size.
     */
    int questionCount;
    AnsCardView cardView;

    fsSwitch spareSwitch1;
    fsSwitch spareSwitch2;
    fsSwitch spareSwitch3;
    fsSwitch spareSwitch4;

    /**
     * Wait passed to startTimer before autoAdvanceListener runs after a right answer.
     */
    static int autoAdvanceDelay = 1500;
    static int maxLetterSlots = 3;
    /**
     * Armed by scheduleAutoAdvance, cleared by the prev and next buttons, and read when the timer
     * fires.
     */
    boolean autoAdvance;
    int spareCounter;

    public TestDialog(Context context, Resources resources, Handler handler, CGRect rect) {
        super(context, resources, handler, rect);
        fsItemView panel;
        // Three layouts are chosen by screen shape, each with its own dialog height.
        if (anUtils.isNormalAspect()) {
            resize(640, 853);
        } else if (anUtils.isTallScreen()) {
            resize(640, 1136);
        } else {
            resize(640, 960);
        }
        addFullScreenImage("word_back.png");
        currentIndex = 0;
        lastWord = "";
        pinyinMode = database.isChineseBook();
        int panelTop = 0;
        int panelHeight;
        if (anUtils.isTallScreen()) {
            panelHeight = 900;
        } else {
            panelHeight = 770;
        }
        panel = new fsItemView(layoutRect(center.x, panelTop + panelHeight / 2, 640, panelHeight), context);
        addChild(panel);
        // Widgets added from here until clearChildContainer go into panel. The bottom bar, card
        // and keyboard come after and are added outside it.
        setChildContainer(panel);
        int buttonSize;
        if (anUtils.isTallScreen()) {
            buttonSize = 100;
        } else {
            buttonSize = 80;
        }
        addButton("", buttonSize / 2, buttonSize / 2, buttonSize, buttonSize, "btn_backhome.png", "btn_backhome.png", backHomeListener);
        addImage("split_line.png", center.x, buttonSize, 600, 10);
        int textSize = fontSizeMedium;
        String[] quizTitles = StrCls.splitPadded(database.uiInfo.testCategoryText, "|", 10);
        // quizMode is used directly as an index into the titles split from testCategoryText with a
        // width of 10.
        String quizTitle = quizTitles[database.quizMode];
        addLabel(quizTitle, layoutRect(center.x, buttonSize / 2, 300, 50), Color.BLACK, textSize, 0);
        String bookVersion = StrCls.splitPadded(database.uiInfo.text, ",", 3)[0];
        addLabel(bookVersion, layoutRect(center.x, buttonSize + 40, 200, 50), Color.BLACK, textSize, 0);
        // In the all-lessons mode the range name is shown. Otherwise the warning line appears only
        // when a word limit is set, uiInfo.size.x is 0 and the book is not in its review period.
        if (database.quizMode == LocalDatabase.modeAll) {
            String rangeName = database.getLessonName();
            addLabel(rangeName, layoutRect(center.x, buttonSize + 90, 300, 50), Color.BLACK, textSize, 0);
        } else if (database.wordLimit >= 0 && database.uiInfo.size.x == 0 && !database.isInReviewPeriod()) {
            String warningText = "您未购买本册课本，只能显示部份练习题。";
            addLabel(warningText, layoutRect(center.x, buttonSize + 90, 550, 80), Color.RED, fontSizeSmall, 0);
        }
        int topBarHeight;
        if (anUtils.isTallScreen()) {
            topBarHeight = 230;
        } else {
            topBarHeight = 200;
        }
        markIcon = addImage("word_mark_p.png", 50, topBarHeight - 30, 50, 50);
        errorIcon = addImage("word_error.png", 100, topBarHeight - 30, 50, 50);
        addImage("split_line.png", center.x, topBarHeight, 600, 10);
        int audioSize;
        if (anUtils.isNormalAspect()) {
            audioSize = 50;
        } else {
            audioSize = 80;
        }
        audioButton = addButton("", center.x + 250, audioSize / 2 + topBarHeight + 5, audioSize, audioSize, "audio_n.png", "audio_n.png", playAudioListener);
        // Read-only multi-line field holding the numbered prompt.
        questionEdit = new fsEdit(layoutRect(center.x - 50, topBarHeight + 60, 500, 100), context, "", null);
        questionEdit.multiLine = true;
        questionEdit.editable = false;
        questionEdit.textSize = fontSizeMedium;
        addChild(questionEdit);
        int choiceTop;
        int choiceWidth;
        int choiceGap;
        if (anUtils.isTallScreen()) {
            choiceTop = 400;
        } else if (anUtils.isNormalAspect()) {
            choiceTop = 330;
        } else {
            choiceTop = 370;
        }
        for (int i = 0; i < GlobalCache.gridColumns; i++) {
            if (anUtils.isTallScreen()) {
                choiceGap = 120;
            } else {
                choiceGap = 90;
            }
            choiceWidth = anUtils.isNormalAspect() ? 310 : 410;
            // Buttons stack downward by choiceGap, e.g. on a tall screen at 400, 520, 640 and so
            // on.
            choiceButtons[i] = addButton("", center.x, choiceTop + i * choiceGap, choiceWidth, anUtils.isTallScreen() ? 90 : 70, "colorbutton_n.png", "colorbutton_p.png", choiceListener);
            choiceButtons[i].setTag(StrCls.intToString(i));
        }
        // The typed-answer field overlaps the choice area at choiceTop + 20. showQuestion locks
        // one of the two input sets, so only one is usable at a time.
        answerEdit = new fsEdit(layoutRect(center.x, choiceTop + 20, 400, audioSize), context, "edit.png", GlobalCache.keyBoard);
        addChild(answerEdit);
        int submitWidth;
        int submitHeight;
        if (isSmallScreen()) {
            submitWidth = 130;
        } else {
            submitWidth = 210;
        }
        if (isSmallScreen()) {
            submitHeight = 50;
        } else {
            submitHeight = 80;
        }
        // Starting place only; clearLetters and addLetter move it later.
        submitButton = addButton("提交", center.x, choiceTop + 200, submitWidth, submitHeight, "button_n.png", "button_p.png", submitListener);
        int hintTop;
        if (anUtils.isTallScreen()) {
            hintTop = 850;
        } else if (anUtils.isNormalAspect()) {
            hintTop = 670;
        } else {
            hintTop = 750;
        }
        hintLabel = addLabel("", 40, hintTop, 600, 800, Color.RED, 23);
        // Both icons start at the origin and are placed next to a button by showChoiceMark.
        rightIcon = addImage("answer_right.png", 0, 0, 100, 100);
        wrongIcon = addImage("answer_error.png", 0, 0, 100, 100);
        clearChildContainer();
        int bottomBarHeight;
        if (anUtils.isNormalAspect()) {
            bottomBarHeight = 60;
        } else {
            bottomBarHeight = 88;
        }
        // Bottom-bar widgets are placed from the dialog's bottom edge, so they follow the chosen
        // height.
        scoreLabel = addSmallLabel("", 50, bounds.getBottom() - bottomBarHeight - 20, 500, 20);
        addImage("split_line.png", center.x, bounds.getBottom() - bottomBarHeight, 600, 10);
        prevButton = addButton("", bounds.getLeft() + 60, bounds.getBottom() - bottomBarHeight / 2, bottomBarHeight, bottomBarHeight, "prev_arrow.png", "prev_arrow.png", prevListener);
        markButton = addButton("", center.x - 120, bounds.getBottom() - bottomBarHeight / 2, bottomBarHeight, bottomBarHeight, "word_mark_p.png", "word_mark_p.png", markListener);
        addButton("", center.x, bounds.getBottom() - bottomBarHeight / 2, bottomBarHeight, bottomBarHeight, "btn_card.png", "btn_card.png", cardToggleListener);
        addButton("", center.x + 125, bounds.getBottom() - bottomBarHeight / 2, bottomBarHeight, bottomBarHeight, "btn_showanswer.png", "btn_showanswer.png", showAnswerListener);
        nextButton = addButton("", bounds.getRight() - 60, bounds.getBottom() - bottomBarHeight / 2, bottomBarHeight, bottomBarHeight, "next_arrow.png", "next_arrow.png", nextListener);
        wordPlayer = new anAudio(context, null);
        refreshTask =
                new RefreshTask();
        // The thread calls tickWordPlayer about every 20 ms until closeDialog stops refreshTask.
        new Thread(refreshTask).start();
        coinSound = new anAudio(context, null);
        hitSound = new anAudio(context, null);
        // The list is filled and the count returned, with the user's questionCount setting passed
        // as the amount to load.
        questionCount = database.loadQuestions(questions, database.userSettings.questionCount);
        // Called before cardView exists, which works because showQuestion does not touch cardView.
        showQuestion(0);
        updateScore();
        int cardColumns = 10;
        // Rounded-up division, e.g. 23 questions give 2 rows plus 1 for the remainder of 3, so 3
        // rows and a height of 3 * 62 + 20 = 206.
        int cardRows = questionCount / cardColumns;
        if (questionCount % cardColumns != 0)
            cardRows++;
        int cellHeight = 62;
        int cardHeight = cardRows * cellHeight + 20;
        cardView = new AnsCardView(layoutRect(center.x, bounds.getBottom() - 80 - cardHeight / 2, 640, cardHeight), context, cardRows, cardColumns);
        cardView.setLocked(true);
        cardView.textSize = fontSizeMedium;
        cardView.resetCells(questionCount);
        // Tapping a cell runs cardGridListener with the cell index as the tag.
        cardView.onClick = cardGridListener;
        refreshCards();
        addChild(cardView);
        spareCounter = 0;
        GlobalCache.keyBoard.enabled = false;
        addChild(GlobalCache.keyBoard);
        // Only pinyin books route keyboard clicks to keyboardListener, with the umlaut key and
        // lower-case mode.
        if (pinyinMode) {
            GlobalCache.keyBoard.onClick = keyboardListener;
            GlobalCache.keyBoard.showUmlaut = true;
            GlobalCache.keyBoard.setMode(fsKeyBoard.MODE_LOWER);
        }
    }

    /**
     * Hides the slots in use without destroying them, and returns the submit button to the dialog
     * centre.
     */
    void clearLetters() {
        for (int i = 0; i < letterCount; i++) {
            letterSlots[i].setLocked(true);
        }
        letterCount = 0;
        int submitWidth;
        int submitHeight;
        if (isSmallScreen()) {
            submitWidth = 130;
        } else {
            submitWidth = 210;
        }
        if (isSmallScreen()) {
            submitHeight = 50;
        } else {
            submitHeight = 80;
        }
        submitButton.setBounds(layoutRect(center.x, center.y, submitWidth, submitHeight));
    }

    /**
     * Adds at most maxLetterSlots selectors and ignores any further letters. Slot k sits at
     * center.y + k * 80. The submit button then moves just below the last slot, e.g. to center.y +
     * 160 after two letters.
     */
    void addLetter(char letter) {
        int left;
        int top = 80;
        int startY;
        int submitWidth;
        int submitHeight;
        if (letterCount < maxLetterSlots) {
            left = center.x;
            startY = center.y;
            // Slots are created only once and then relabelled, so reuse keeps the same listener
            // and child.
            if (letterSlots[letterCount] == null) {
                letterSlots[letterCount] = new fsSwitch("switch5_0.png,switch5_1.png,switch5_2.png,switch5_3.png,switch5_4.png", "", 18, layoutRect(left, letterCount * top + startY, 344, 80), context);
                letterSlots[letterCount].onClick = letterSlotListener;
                addChild(letterSlots[letterCount]);
            }
            // Each list is the bare vowel followed by its four tone forms, so index 0 means no
            // tone yet. Letters other than these six would leave the labels empty.
            String labels = "";
            if (letter == 'a') {
                labels = "a,ā,á,ǎ,à";
            } else if (letter == 'e') {
                labels = "e,ē,é,ě,è";
            } else if (letter == 'i') {
                labels = "i,ī,í,ǐ,ì";
            } else if (letter == 'o') {
                labels = "o,ō,ó,ǒ,ò";
            } else if (letter == 'u') {
                labels = "u,ū,ú,ǔ,ù";
            } else if (letter == 'v') {
                labels = "ü,ǖ,ǘ,ǚ,ǜ";
            }
            // The tag for 'v' holds ü because that is the character in answerEdit, which
            // letterSlotListener must find and replace.
            if (letter == 'v') {
                letterSlots[letterCount].setTag(String.format("%d,ü", letterCount));
            } else {
                letterSlots[letterCount].setTag(String.format("%d,%c", letterCount, letter));
            }
            letterSlots[letterCount].setLabels(labels);
            letterSlots[letterCount].selectIndex(0);
            letterSlots[letterCount].setLocked(false);
            letterCount++;
            if (isSmallScreen()) {
                submitWidth = 130;
            } else {
                submitWidth = 210;
            }
            if (isSmallScreen()) {
                submitHeight = 50;
            } else {
                submitHeight = 80;
            }
            submitButton.setBounds(layoutRect(center.x, letterCount * top + startY, submitWidth, submitHeight));
        }
    }

    /**
     * Copies each question's status, 0 to 2, into its card cell.
     */
    void refreshCards() {
        for (int i = 0; i < questionCount; i++) {
            cardView.setCellState(i, questionStatus[i]);
        }
    }

    /**
     * Resets the typed answer and letter slots, then sets up either choice mode or typed mode for
     * the question.
     */
    void showQuestion(int index) {
        QUEST_INFO quest;
        int topBarHeight;
        clearLetters();
        hintLabel.text = "";
        answerEdit.setText("");
        quest = questions.get(index);
        if (pinyinMode && quest.questionType == LocalDatabase.typeListenWrite) {
            hintLabel.text = "输入拼音字母完成后点确定，然后选择声调";
        }
        // Numbered from 1 for display, e.g. index 2 shows "3. " before the prompt.
        questionEdit.setText(String.format("%d. %s", index + 1, quest.prompt));
        // quest.optionCount is used as the number of choice options. It must not exceed gridColumns,
        // because choiceButtons has only that many entries.
        if (quest.optionCount > 0) {
            for (int i = 0; i < quest.optionCount; i++) {
                choiceButtons[i].text = quest.options.get(i);
                choiceButtons[i].setLocked(false);
            }
            for (int i = quest.optionCount; i < GlobalCache.gridColumns; i++) {
                choiceButtons[i].setLocked(true);
            }
            answerEdit.setLocked(true);
            submitButton.setLocked(true);
        } else {
            for (int i = 0; i < GlobalCache.gridColumns; i++) {
                choiceButtons[i].setLocked(true);
            }
            answerEdit.setLocked(false);
            submitButton.setLocked(false);
        }
        updateMarkIcon(quest.marked);
        // The error icon is shown only when errorBits converts to true, meaning any bit is set.
        errorIcon.setLocked(!StrCls.intToBool(quest.errorBits));
        if (anUtils.isTallScreen()) {
            topBarHeight = 230;
        } else {
            topBarHeight = 200;
        }
        // The enlarged error icon is used only when the bit for this question type is set in
        // quest.errorBits, the same bit recordResult writes.
        if (StrCls.getBit(quest.errorBits, quest.questionType) == 1) {
            errorIcon.setBounds(layoutRect(100, topBarHeight - 30, 45, 45));
        } else {
            errorIcon.setBounds(layoutRect(100, topBarHeight - 30, 30, 30));
        }
        rightIcon.setLocked(true);
        wrongIcon.setLocked(true);
        // This reads currentIndex rather than index, so callers set currentIndex first, as every
        // call here does. The word plays after the timer only for questions not yet answered.
        if (questionStatus[currentIndex] == 0) {
            startTimer(1000, false, playAudioListener);
        }
        // The audio button is usable only when the question has a waveFile.
        if (!quest.waveFile.equals("")) {
            audioButton.setLocked(false);
        } else {
            audioButton.setLocked(true);
        }
    }

    void tickWordPlayer() {
        // Runs on RefreshTask's own thread, not on the thread that handles clicks.
        wordPlayer.checkPlaybackEnd();
    }

    // The polling and the word's sound end with the dialog, by the back-home button or the back key.
    @Override
    public void closeDialog() {
        // The flag is set first. A tick already in progress can still finish before the loop sees
        // it.
        refreshTask.stop();
        wordPlayer.stop();
        super.closeDialog();
    }

    void recordResult(int index, boolean wrong) {
        // Once a question is wrong (2) it stays wrong, and nothing is saved again. A right answer
        // (1) can still become 2, e.g. through show-answer.
        if (questionStatus[index] != 2) {
            if (wrong) {
                questionStatus[index] = 2;
            } else {
                questionStatus[index] = 1;
            }
            QUEST_INFO quest = questions.get(index);
            // Only bit quest.questionType of quest.errorBits is changed, to 1 for a wrong answer and 0 for a
            // right one, so other question types keep their bits when the value is saved.
            quest.errorBits = StrCls.setBit(quest.errorBits, quest.questionType, StrCls.boolToInt(wrong));
            database.saveWordMark(quest.wordKey, quest.index, "error", quest.errorBits);
        }
    }

    void scheduleAutoAdvance() {
        // Auto-advance happens only when the autoNext setting is nonzero.
        if (database.userSettings.autoNext != 0) {
            autoAdvance = true;
            startTimer(autoAdvanceDelay, false, autoAdvanceListener);
        }
    }

    /**
     * Outside pinyin mode only ASCII digits and letters are kept, with case unchanged, e.g. "Don't
     * go!" gives "Dontgo". In pinyin mode only spaces are removed, so tone marks still count, e.g.
     * "hǎo le" gives "hǎole".
     */
    String normalizeAnswer(String value) {
        if (!pinyinMode) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch >= 48 && ch <= 57) {
                    result.append(ch);
                }
                if (ch >= 65 && ch <= 90) {
                    result.append(ch);
                }
                if (ch >= 97 && ch <= 122) {
                    result.append(ch);
                }
            }
            return result.toString();
        } else {
            return value.replaceAll(" ", "");
        }
    }

    boolean isAnswerCorrect(String input, String answer) {
        String left = normalizeAnswer(input);
        String right = normalizeAnswer(answer);
        // The compare is exact after normalization, so two inputs that both normalize to an empty
        // string count as equal.
        return right.equals(left);
    }

    void updateScore() {
        int correctCount = 0;
        int wrongCount = 0;
        // Unanswered questions (0) are not counted. For example, 20 questions with 12 right and 3
        // wrong leave 5 unanswered.
        for (int i = 0; i < questionCount; i++) {
            if (questionStatus[i] == 1) {
                correctCount++;
            } else if (questionStatus[i] == 2) {
                wrongCount++;
            }
        }
        scoreLabel.text = String.format("共%d题：答对%d题，答错%d题", questionCount, correctCount, wrongCount);
    }

    void refreshCardView() {
        // Does nothing while the card is toggled off.
        if (cardView.enabled) {
            refreshCards();
            cardView.setSelectedCell(currentIndex);
        }
    }

    void showChoiceMark(int index, boolean correct) {
        // The anchor is the button's right edge at its vertical middle, converted by toLocalPoint
        // into the dialog's coordinates.
        int x = choiceButtons[index].bounds.getLeft() + choiceButtons[index].bounds.getWidth();
        int y = choiceButtons[index].bounds.getTop() + choiceButtons[index].bounds.getHeight() / 2;
        CGPoint point = toLocalPoint(x, y);
        if (correct) {
            rightIcon.setBounds(layoutRect(point.x, point.y, 100, 100));
        } else {
            wrongIcon.setBounds(layoutRect(point.x, point.y, 100, 100));
        }
        // Exactly one of the two icons is left unlocked, so a previous mark is hidden.
        rightIcon.setLocked(!correct);
        wrongIcon.setLocked(correct);
    }

    void updateMarkIcon(boolean marked) {
        String imageName;
        // The mark state drives both the top-bar icon and the bottom button's image.
        markIcon.setLocked(!marked);
        if (marked) {
            imageName = "word_mark_p.png";
        } else {
            imageName = "word_mark_n.png";
        }
        markButton.setNormalImage(imageName);
        markButton.setPressedImage(imageName);
    }

    class RefreshTask implements Runnable {
        /**
         * Set by stop() from the closing thread and read by the polling loop.
         */
        private boolean stopped;

        public RefreshTask() {
            this.stopped = false;
        }

        @Override
        public void run() {
            try {
                // The flag is checked again after each sleep, so a stop during the sleep ends the
                // loop before another tick. An exception ends the loop for good.
                while (!stopped) {
                    sleepQuietly(20);
                    if (stopped) {
                        return;
                    }
                    tickWordPlayer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stop() {
            stopped = true;
        }

        /**
         * An interrupt is only printed, and the loop goes on polling until the flag is set.
         */
        private void sleepQuietly(int milliseconds) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
