/*
 * Shows a full-screen MIDP page about one game: a login header, six collapsible sections filled
 * from a server, and a fixed game-info section. The screen is a model of nested Object arrays:
 * rows[i] holds the row groups of sections[i], and each row group holds drawable items. Every
 * frame, paint walks that model, and the draw methods call updateFocus to resolve focus, scrolling
 * and activation. Key presses only set actionState, and a resolved activation may queue a
 * pendingTask that the run thread executes after the message overlay is drawn. Server replies
 * arrive as one binary block that parseResponse splits and hands to the apply methods, which
 * rebuild rows and mark sections loaded.
 */
package priveza;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import eldato.LiveChargeForm;
import talvetec.HttpRequest;
import talvetec.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable supplies the repaint thread, and CommandListener receives the commands of the TextBox
 * used to edit the credentials.
 */
public final class LiveScoreCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Created by the first call to show and reused by later calls, so the constructor arguments of
     * later calls have no effect.
     */
    public static LiveScoreCanvas instance = null;
    private MIDlet midlet;
    //--------------------------------------------------------------------------
    private int exitKey;
    /**
     * Raw key codes that keyPressed compares before any game-action mapping; the web key opens
     * homeUrl.
     */
    private int webKey;
    /**
     * Screen size given by the caller; all layout and hit testing use these values rather than the
     * canvas's own size.
     */
    private int screenWidth, screenHeight;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Image topImage;
    private Image starImage;
    private Image halfStarImage;
    //--------------------------------------------------------------------------
    private int rowHeight = 0;
    /**
     * Indexed like sections: rows[i] is a Vector of row groups (see createRowGroup) drawn top to
     * bottom for section i, and paint skips null slots.
     */
    private Object[] rows = new Object[8];//每一行的数据
    /**
     * Each entry is an Object[5] from createSection; index 2 (shown) and index 3 (loaded) change
     * at run time, and index 4 marks sections that need login.
     */
    private Object[] sections = new Object[8];//标题栏
    //--------------------------------------------------------------------------
    private String userId = "";
    private String password = "";
    /**
     * Session key taken from a login reply; once it is set, requests send it instead of the user
     * id and password.
     */
    private String loginKey;
    /**
     * Endpoint that every section query and every vote is posted to.
     */
    public static String serverUrl = "http://portal.example:8081/livecms/sns.do";
    /**
     * Passed to HttpRequest.execute; it is restored from the saved account and flipped by
     * requestWithRetry after a connection failure if no request has ever succeeded.
     */
    private boolean useHttps = false;
    /**
     * Set when any request gets an HTTP 200 with a body; after that, connection failures no longer
     * flip useHttps.
     */
    private boolean connected = false;
    private String gameCode;//游戏代号
    private String gameName;//游戏名称
    //--------------------------------------------------------------------------
    private boolean running = true;
    /**
     * Top of the row currently being drawn, before scrollOffset is added; reset to 0 at the start
     * of each paint.
     */
    private int paintY = 0;//绘制时Y轴位置
    private int selectedSection = 0;//选择哪个章节
    /**
     * Row record from createRow: [0] selectable index as counted in paint, [1] the item array, [2]
     * y, [3] row height, [4] section index; every element except [1] is a string. Null until the
     * first selectable item is drawn.
     */
    private Object[] focusedItem = null;//选中的项目
    /**
     * Neighbour of the focus, found during paint by comparing selectable indexes; cleared whenever
     * its index is no longer one below the focus.
     */
    private Object[] prevItem = null;//选中项目上一个
    /**
     * Counterpart of prevItem for the index one above the focus; updateFocus moves the focus here
     * on a down action.
     */
    private Object[] nextItem = null;//选中项目下一个
    /**
     * Set by keyPressed and consumed by updateFocus while painting, so a key takes effect on the
     * next frame; the start value -1 matches no action.
     */
    private int actionState = -1;//处于什么状态下
    /**
     * Instance fields used as constants; handled actions are reset to ACTION_NONE.
     */
    private int ACTION_NONE = 0;//没有动作
    private int ACTION_UP = 1;//往上动作
    private int ACTION_DOWN = 2;//往下动作
    private int ACTION_ACTIVATE = 3;//选择动作，根据项目类情先做对应的事情
    /**
     * Opened by the web key and by the site area of the footer.
     */
    private String homeUrl = "http://portal.example/wap/";
    private String gameTitle;
    private String gameDescription;
    private String freeDownloadUrl;
    //颜色定义
    private int colorWhite = 0x00ffffff;
    private int colorGray = 0x00333333;
    private int colorBackground = 0x00ececec;
    private int colorSectionBg = 0x00cfcfcf;
    private int colorRowBg = 0x00bfbebe;
    private int colorInputBg = 0x00f8f9a0;
    private int colorFocus = 0x00f8e839;
    private int colorAccent = 0x00c00000;
    private int colorFooter = 0x00990000;
    private int colorTitleBar = 0x00999999;
    //字体定义
    private Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font fontUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Reset at each paint and incremented for every selectable item, drawn or not, so an item
     * keeps the same index while the page scrolls.
     */
    private int selectableCount = 0;//可选项目计数
    /**
     * Always 0 or negative; added to every y coordinate when drawing, so more negative values show
     * content further down.
     */
    private int scrollOffset = 0;//滚动偏移
    /**
     * Horizontal shift of a focused header that is wider than the screen; keyPressed resets it to
     * 0.
     */
    private int marqueeOffset = 0;//字幕滚动
    private boolean marqueeForward = true;
    /**
     * Total height of all rows from the last paint, used by drawArrows and by downward scrolling.
     */
    private int contentHeight = 0;//内容高度
    /**
     * One row height, so each scroll step moves the page by exactly one standard row.
     */
    private int scrollStep = 0;//滚动一次
    /**
     * Time of the last arrow blink, compared with arrowBlinkInterval in drawArrows.
     */
    private long lastArrowBlink = 0;//最后一次箭头的时间
    private long arrowBlinkInterval = 800;//时间间隔
    //处理动作
    private byte pendingTask = 0;
    private String message = "";//要显示的消息
    /**
     * Keeps the overlay visible after a task ends; the next key press only clears it.
     */
    private boolean messageShown = false;//显示了消息
    /**
     * URL passed to platformRequest when task 5 runs.
     */
    private String pendingUrl = "";//处理要打开的url
    //创建文本框用于修改用户和密码
    private TextBox textBox;
    private Object[] userIdItem;//用户名输入框
    private Object[] passwordItem;//密码输入框
    /**
     * Polled by showModal; commandAction clears it when the TextBox is closed.
     */
    private boolean textBoxActive = false;
    private Command okCommand = new Command("确定", Command.OK, 0);
    private Command backCommand = new Command("返回", Command.BACK, 1);

    /**
     * 程序初始化
     */
    public LiveScoreCanvas(MIDlet pMidlet,
            String pGameCode,
            String pGameName,
            String pKey,
            int pScreenWidth,
            int pScreenHeight,
            int pExitKeyCode,
            int pWebKey) {
        // Full-screen mode is set before layout, but layout relies only on the width and height
        // passed in.
        setFullScreenMode(true);
        this.midlet = pMidlet;
        this.gameCode = pGameCode;
        this.gameName = pGameName;
        this.screenWidth = pScreenWidth;
        this.screenHeight = pScreenHeight;
        this.exitKey = pExitKeyCode;
        this.webKey = pWebKey;

        //--------------------------------------------------------------------------
        //读取图片常用几个
        arrowUpImage = loadImage("/live_garrowUP.png");
        arrowDownImage = loadImage("/live_garrowDON.png");
        topImage = loadImage("/live_top.png");
        topImage.getHeight();

        starImage = loadImage("/live_star_1.png");
        halfStarImage = loadImage("/live_star_2.png");

        //创建标题
        String titles[] = new String[]{"",
            "来给${GAME}评分",
            "看谁在玩${GAME}",
            "玩${GAME}的人也喜欢",
            "我的游戏成就",
            "本期最高人气游戏",
            "我的支付记录",
            "本期推介"
        };
        // Query keys in the same order as titles; the first and last sections have empty keys, so
        // they are never requested and are filled here instead.
        String keys[] = new String[]{"",
            "loadscore", "gameuser",
            "willplay", "playedgame",
            "hotgame", "chargeinfo",
            ""
        };
        // Every section starts hidden, unloaded and public; the statements right after mark the
        // first and last sections as shown and the payment and achievement sections as needing
        // login.
        for (int i = 0; i < sections.length; i++) {
            sections[i] = createSection(titles[i], keys[i], false, false, false);
        }
        //第一个为true
        ((Object[]) sections[0])[2] = new Boolean(true);
        //最后一个为true
        ((Object[]) sections[sections.length - 1])[2] = new Boolean(true);
        //登陆才能看的
        ((Object[]) sections[indexOfQueryKey("chargeinfo")])[4] = new Boolean(true);
        ((Object[]) sections[indexOfQueryKey("playedgame")])[4] = new Boolean(true);
        //--------------------------------------------------------------------------
        rowHeight = fontPlain.getHeight() + 4;
        int h = fontUnderlined.getHeight() + 4;
        if (h > rowHeight) {
            rowHeight = h;
        }
        scrollStep = rowHeight;
        //--------------------------------------------------------------------------
        //加载游戏信息
        loadGameInfo();
        //加载登陆信息
        loadSavedLogin();

        Vector groupRows = null;
        Vector items = null;
        int x = 0;

        //top信息
        groupRows = new Vector();
        items = new Vector();
        x = 0;
        // Group 0 of section 0 shows the logo with the version text 5 px to its right;
        // applyLoginResponse keeps this group when it rebuilds the header.
        items.addElement(createImageItem(0, false, topImage, x, 2, null));
        items.addElement(createTextItem(1, false, "v 1.0.6", x + topImage.getWidth() + 5, 2, null, fontPlain, 0x00aeaeae));
        groupRows.addElement(createRowGroup(0, items, topImage.getHeight(), colorWhite));

        x = 0;
        // Width of the first label, used below to right-align the password label under it.
        int txtW = fontPlain.stringWidth("乐游ID：");
        items = new Vector();
        // Input field whose shown value comes from the ${username} template; its box starts after
        // the label and is as wide as twelve capital letters.
        Object[] field = createInputField(3, true, "乐游ID：",
                "userName", x + 5, fontPlain.stringWidth("ABCDEABCDEAB"), fontPlain.getHeight() + 2, colorWhite,
                1, "${username}", fontPlain, colorGray);
        items.addElement(field);
        groupRows.addElement(createRowGroup(0, items, fontPlain.getHeight() + 4, -1));
        // Kept so processPendingTask can move the focus here when the user id is missing.
        userIdItem = field;

        //--------------------------------------------------------------------------
        //密码标签与用户名标签右对齐
        items = new Vector();
        // x is shifted by the difference between the two label widths, so both boxes start at the
        // same column.
        field = createInputField(3, true, "密  码：",
                "password", x + 5 + (txtW - fontPlain.stringWidth("密  码：")), fontPlain.stringWidth("ABCDEABCDEAB"), fontPlain.getHeight() + 2, colorWhite,
                1, "${password}", fontPlain, colorGray);
        items.addElement(field);
        groupRows.addElement(createRowGroup(0, items, fontPlain.getHeight() + 4, -1));
        passwordItem = field;

        //--------------------------------------------------------------------------
        rows[0] = groupRows;
        ((Object[]) sections[0])[3] = new Boolean(true);
        // Sections 1 to 6 get exactly three row groups, a header and two 1-px separators; the
        // apply methods keep these three and rebuild everything after them.
        for (int i = 1; i < sections.length - 1; i++) {
            //标题信息
            groupRows = new Vector();
            items = new Vector();
            // TITLE as the action marks this row as a section header for updateFocus, drawTextItem
            // and keyPressed; the text keeps ${GAME}, which is replaced only when drawn.
            items.addElement(createTextItem(1, true, ((Object[]) sections[i])[0].toString(),
                    5, 1, "TITLE", fontBold, colorGray));
            groupRows.addElement(createRowGroup(i, items, rowHeight, colorRowBg));//第一行安排一个标题

            //分隔线
            for (int j = 0; j < 2; j++) {
                items = new Vector();
                items.addElement(createBarItem(2, 0, screenWidth, 1, colorBackground));
                groupRows.addElement(createRowGroup(i, items, 1, colorBackground));
            }

            //添加到行数据中
            rows[i] = groupRows;
        }

        //--------------------------------------------------------------------------
        //游戏信息
        groupRows = new Vector();
        items = new Vector();
        items.addElement(createTextItem(1, false, ((Object[]) sections[sections.length - 1])[0].toString(),
                5, 1, null, fontBold, colorWhite));
        groupRows.addElement(createRowGroup(sections.length - 1, items, rowHeight, colorAccent));//第一行安排一个标题
        //分隔线
        for (int j = 0; j < 2; j++) {
            items = new Vector();
            items.addElement(createBarItem(2, 0, screenWidth, 1, colorBackground));
            groupRows.addElement(createRowGroup(sections.length - 1, items, 1, colorBackground));
        }

        items = new Vector();
        Image icon = loadImage("/live_game.png");
        items.addElement(createImageItem(0, false, icon, 5, 0, null));
        items.addElement(createTextItem(1, false, gameTitle,
                icon.getWidth() + 10, 2, null, fontPlain, colorGray));
        groupRows.addElement(createRowGroup(sections.length - 1, items, icon.getHeight(), -1));

        items = new Vector();
        items.addElement(createTextItem(1, true, "免费下载",
                5, 1, freeDownloadUrl, fontUnderlined, colorAccent));
        groupRows.addElement(createRowGroup(sections.length - 1, items, rowHeight, -1));
        // The description is wrapped to the screen width minus 8 px, with one row per wrapped
        // line.
        String infoes[] = wrapText(gameDescription, fontPlain, screenWidth - 8);

        for (int i = 0; i < infoes.length; i++) {
            items = new Vector();
            items.addElement(createTextItem(1, false, infoes[i],
                    5, 1, null, fontPlain, colorGray));
            groupRows.addElement(createRowGroup(sections.length - 1, items, rowHeight, -1));
        }
        items = new Vector();
        items.addElement(createTextItem(1, true, "免费下载",
                5, 1, freeDownloadUrl, fontUnderlined, colorAccent));
        groupRows.addElement(createRowGroup(sections.length - 1, items, rowHeight, -1));

        //添加到行数据中
        rows[sections.length - 1] = groupRows;
        ((Object[]) sections[sections.length - 1])[3] = new Boolean(true);

        //--------------------------------------------------------------------------
        //评分信息
        int rankIndex = indexOfQueryKey("loadscore");
        groupRows = (Vector) rows[rankIndex];

        items = new Vector();
        items.addElement(createTextItem(1, false, "未获取数据",
                5, 1, null, fontPlain, colorGray));
        groupRows.addElement(createRowGroup(rankIndex, items, rowHeight, colorSectionBg));
        //
        items = new Vector();
        // Zero height keeps this row invisible until applyScoreResponse gives it text and
        // rowHeight.
        items.addElement(createTextItem(1, false, "",
                5, 1, null, fontPlain, colorGray));
        groupRows.addElement(createRowGroup(rankIndex, items, 0, colorSectionBg));

        //分隔线
        for (int j = 0; j < 1; j++) {
            items = new Vector();
            items.addElement(createBarItem(2, 0, screenWidth, 1, colorBackground));
            groupRows.addElement(createRowGroup(rankIndex, items, 1, colorBackground));
        }
        //
        items = new Vector();
        x = 5;
        // Buttons run from 5 down to 1, and each one is a link whose action poll:N carries the
        // score.
        String scores[] = new String[]{"5", "4", "3", "2", "1"};
        //评分按钮，放不下时换行
        for (int i = 0; i < scores.length; i++) {
            // A button joins the current row only if the remaining width exceeds its label;
            // otherwise that row is closed and a new one starts at x=5. Example: screen 60 px,
            // labels 20 px: x=5 fits (55>20) and x becomes 33; 27>20 fits and x becomes 61; the
            // third button starts a new row.
            if ((screenWidth - x) > fontUnderlined.stringWidth(scores[i] + "分")) {
                items.addElement(createTextItem(1, true, scores[i] + "分",
                        x, 1, "poll:" + scores[i], fontUnderlined, colorAccent));
                x += fontUnderlined.stringWidth(scores[i] + "分") + 8;
            } else {
                groupRows.addElement(createRowGroup(rankIndex, items, rowHeight, colorSectionBg));
                items = new Vector();
                items.addElement(createTextItem(1, true, scores[i] + "分",
                        5, 1, "poll:" + scores[i], fontUnderlined, colorAccent));
                x = 5 + fontUnderlined.stringWidth(scores[i] + "分") + 8;
            }
        }
        // Adds the last row of buttons, which is still open after the loop.
        groupRows.addElement(createRowGroup(rankIndex, items, rowHeight, colorSectionBg));
        //
        items = new Vector();
        items.addElement(createBarItem(2, 0, screenWidth, 2, colorBackground));
        groupRows.addElement(createRowGroup(rankIndex, items, 2, colorBackground));

        //--------------------------------------------------------------------------
    }

    /**
     * If the focus lies inside the given section, selectSection toggles that section; after a load
     * started from a collapsed header, this opens the new content.
     */
    private void refreshItem(int sectionIndex) {
        if (focusedItem != null && Integer.parseInt(focusedItem[4].toString()) == sectionIndex) {
            selectSection(sectionIndex);
        }
    }

    /**
     * Fills the average-score row from a JSON array of objects with score and count; q is 1 when
     * the section loads and 998 after a vote. A negative code shows msg in the overlay instead.
     */
    private void applyScoreResponse(int q, String rv, int code, String msg) {
        try {
            JSONArray jsonArray;
            JSONObject jsonData;
            String tmp;

            Vector groupRows;
            Vector items;
            int starX;
            //单行评分信息
            groupRows = (Vector) rows[indexOfQueryKey("loadscore")];
            // Group 3 of the score section is the average row built in the constructor.
            items = (Vector) ((Object[]) groupRows.elementAt(3))[1];
            if (code >= 0) {
                // The payload text null means no data, and the row stays as it was.
                if (!rv.equals("null")) {
                    jsonArray = new JSONArray(rv);
                    String score = "";
                    String userCount = "";
                    // Only the score and count of the last element survive the loop.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonData = jsonArray.getJSONObject(i);
                        score = jsonData.get("score").toString();
                        userCount = jsonData.get("count").toString();
                    }
                    //先全部删除
                    while (items.size() > 0) {
                        items.removeElementAt(0);
                    }

                    //来添加吧
                    int height = rowHeight;
                    if (starImage.getHeight() > rowHeight) {
                        height = starImage.getHeight();
                    }
                    int wholeStars = 0;//几个整星
                    int fraction = 0;//小数部分
                    // The score text is split at the dot: the integer part gives whole stars, and
                    // the fraction is read as two digits. Examples: 3.5 gives 3 and 50, 2.125
                    // gives 2 and 12, and 4 gives 4 and 0.
                    if (score.indexOf(".") > 0) {
                        wholeStars = Integer.parseInt(score.substring(0, score.indexOf(".")));
                        tmp = score.substring(score.indexOf(".") + 1, score.length());
                        if (tmp.length() > 2) {
                            tmp = tmp.substring(0, 2);
                        } else if (tmp.length() == 1) {
                            tmp += "0";
                        }
                        fraction = Integer.parseInt(tmp);
                    } else {
                        wholeStars = Integer.parseInt(score);
                    }
                    //文字
                    items.addElement(createTextItem(1, false, "平均分:", 5, 1, "", fontPlain, colorGray));
                    starX = 5 + fontPlain.stringWidth("平均分：");
                    for (int i = 0; i < wholeStars; i++) {
                        items.addElement(createImageItem(0, false, starImage, starX, 1, null));
                        starX += starImage.getWidth() + 1;
                    }
                    // A fraction from 25 to 74 adds a half star, and any other non-zero fraction
                    // adds a full star; for example 3.8 and 3.1 both end with four full stars.
                    if (fraction > 0) {
                        if (fraction >= 25 && fraction < 75) {
                            items.addElement(createImageItem(0, false, halfStarImage, starX, 1, null));
                            starX += starImage.getWidth() + 1;
                        } else {
                            items.addElement(createImageItem(0, false, starImage, starX, 1, null));
                            starX += starImage.getWidth() + 1;
                        }
                    }

                    ((Object[]) groupRows.elementAt(3))[2] = height + "";
                    //
                    tmp = "（" + userCount + "位玩家评分）";
                    // The player count goes beside the stars if it fits within the screen minus 8
                    // px; otherwise it is written into the overflow row, which gets rowHeight and
                    // becomes visible.
                    if ((screenWidth - 8 - starX) >= fontPlain.stringWidth(tmp)) {
                        items.addElement(createTextItem(1, false, tmp, starX, 1, "", fontPlain, colorGray));
                    } else {
                        ((Object[]) ((Vector) ((Object[]) groupRows.elementAt(4))[1]).elementAt(0))[2] = tmp;
                        ((Object[]) groupRows.elementAt(4))[2] = rowHeight + "";
                    }
                }
                // A vote reply (998) shows a thank-you message in the overlay.
                if (q == 998) {
                    message = "谢谢你的参与";
                    messageShown = true;
                }
                //需要重新刷新
                refreshItem(q);
            } else {
                message = msg;
                messageShown = true;
            }
            if (q == 998) {
                refreshItem(q);
            }
            ((Object[]) sections[indexOfQueryKey("loadscore")])[3] = new Boolean(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds a link-list section (q 3, 4 or 5) from a JSON array of title and link objects; each
     * object becomes a selectable underlined row followed by a separator. The payload null gives
     * one no-records row, and a negative code shows msg in the list.
     */
    private void applyLinkList(int q, String rv, int code, String msg) {
        try {
            JSONArray jsonArray;
            JSONObject jsonData;

            Vector groupRows;
            Vector items;
            //链接列表
            groupRows = (Vector) rows[q];
            //只保留标题和分隔线
            while (groupRows.size() > 3) {
                groupRows.removeElementAt(3);
            }
            if (code >= 0) {
                if (!rv.equals("null")) {
                    jsonArray = new JSONArray(rv);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonData = jsonArray.getJSONObject(i);
                        //
                        items = new Vector();
                        items.addElement(createTextItem(1, true, jsonData.get("title").toString(),
                                fontUnderlined.stringWidth("火") + 5, 1, jsonData.get("link").toString(), fontUnderlined, colorAccent));
                        groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
                        //分隔线
                        items = new Vector();
                        items.addElement(createBarItem(2, 0, screenWidth, 1, colorBackground));
                        groupRows.addElement(createRowGroup(q, items, 1, colorBackground));
                    }
                } else {
                    items = new Vector();
                    items.addElement(createTextItem(1, false, "没有记录",
                            fontPlain.stringWidth("火") + 5, 1, "", fontPlain, colorGray));
                    groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
                }
            } else {
                //显示错误信息
                items = new Vector();
                items.addElement(createTextItem(1, false, msg,
                        fontPlain.stringWidth("火") + 5, 1, "", fontPlain, colorGray));
                groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
            }

            // Code -777 leaves the section unloaded and unrefreshed, so activating its header
            // again requests the data again.
            if (code != -777) {
                //需要重新刷新
                refreshItem(q);
                ((Object[]) sections[q])[3] = new Boolean(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the player-name section in the same way as applyLinkList, except that each name is
     * a plain row that cannot take focus.
     */
    private void applyNameList(int q, String rv, int code, String msg) {
        try {
            JSONArray jsonArray;
            JSONObject jsonData;

            Vector groupRows;
            Vector items;
            //玩家名单
            groupRows = (Vector) rows[q];
            //只保留标题和分隔线
            while (groupRows.size() > 3) {
                groupRows.removeElementAt(3);
            }
            if (code >= 0) {
                if (!rv.equals("null")) {
                    jsonArray = new JSONArray(rv);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonData = jsonArray.getJSONObject(i);
                        //
                        items = new Vector();
                        items.addElement(createTextItem(1, false, jsonData.get("name").toString(),
                                fontUnderlined.stringWidth("火") + 5, 1, null, fontPlain, colorGray));
                        groupRows.addElement(createRowGroup(4, items, rowHeight, colorSectionBg));
                        //分隔线
                        items = new Vector();
                        items.addElement(createBarItem(2, 0, screenWidth, 1, colorBackground));
                        groupRows.addElement(createRowGroup(4, items, 1, colorBackground));
                    }
                } else {
                    items = new Vector();
                    items.addElement(createTextItem(1, false, "没有记录",
                            fontPlain.stringWidth("火") + 5, 1, "", fontPlain, colorGray));
                    groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
                }
            } else {
                //显示错误信息
                items = new Vector();
                items.addElement(createTextItem(1, false, msg,
                        5, 1, "", fontPlain, colorGray));
                groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
            }

            if (code != -777) {
                //需要重新刷新
                refreshItem(q);
                ((Object[]) sections[q])[3] = new Boolean(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the payment-record section from objects with playdate, operator, num and gamename;
     * each record is wrapped into as many rows as it needs and closed by a separator.
     */
    private void applyChargeRecords(int q, String rv, int code, String msg) {
        try {
            JSONArray jsonArray;
            JSONObject jsonData;

            Vector groupRows;
            Vector items;
            //支付记录
            groupRows = (Vector) rows[q];
            //只保留标题和分隔线
            while (groupRows.size() > 3) {
                groupRows.removeElementAt(3);
            }
            if (code >= 0) {
                if (!rv.equals("null")) {
                    jsonArray = new JSONArray(rv);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonData = jsonArray.getJSONObject(i);
                        //
                        String operator = jsonData.get("operator").toString();
                        String num = jsonData.get("num").toString();
                        // One operator value gets the coin unit appended to num; for the other,
                        // num loses its last two characters when it has at least three and gets
                        // RMB. Example: 1000 becomes 10RMB and 50 becomes 50RMB; any other
                        // operator leaves num unchanged.
                        if (operator.equals("消耗")) {
                            num += "乐币";
                        } else if (operator.equals("充值")) {
                            if (num.length() >= 3) {
                                num = num.substring(0, num.length() - 2);
                            }
                            num += "RMB";
                        }
                        String lines[] = wrapText(jsonData.get("playdate").toString() + "  "
                                + operator + "  "
                                + num + "  "
                                + jsonData.get("gamename").toString(), fontPlain, screenWidth - 8);
                        for (int j = 0; j < lines.length; j++) {
                            items = new Vector();
                            items.addElement(createTextItem(1, false, lines[j],
                                    5, 1, null, fontPlain, colorGray));
                            groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
                        }
                        //分隔线
                        items = new Vector();
                        items.addElement(createBarItem(2, 0, screenWidth, 1, colorBackground));
                        groupRows.addElement(createRowGroup(q, items, 1, colorBackground));
                    }
                } else {
                    //暂无记录
                    items = new Vector();
                    items.addElement(createTextItem(1, false, "没有记录",
                            fontPlain.stringWidth("火") + 5, 1, "", fontPlain, colorGray));
                    groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
                }
            } else {
                //显示错误信息
                items = new Vector();
                items.addElement(createTextItem(1, false, msg,
                        fontPlain.stringWidth("火") + 5, 1, "", fontPlain, colorGray));
                groupRows.addElement(createRowGroup(q, items, rowHeight, colorSectionBg));
            }

            if (code != -777) {
                //需要重新刷新
                refreshItem(q);
                ((Object[]) sections[q])[3] = new Boolean(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the userinfo reply, taking the key of the last element in the JSON array as
     * loginKey. On success it replaces the header inputs with read-only id and masked password
     * rows plus a show/hide link, and saves the account; an empty key or a negative code shows the
     * overlay instead.
     */
    private void applyLoginResponse(String rv, int code, String msg) {
        try {
            JSONArray jsonArray;
            JSONObject jsonData;

            Vector groupRows;
            Vector items;
            if (code >= 0) {
                jsonArray = new JSONArray(rv);
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonData = jsonArray.getJSONObject(i);
                    loginKey = jsonData.get("key").toString();
                    jsonData.get("uid").toString();
                }

                if (loginKey == null || loginKey.equals("")) {
                    message = "登录乐游ID失败";
                    messageShown = true;
                } else {
                    //更改入口
                    items = new Vector();
                    groupRows = (Vector) rows[0];
                    //删除多余的
                    while (groupRows.size() > 1) {
                        groupRows.removeElementAt(1);
                    }
                    //重新添加
                    items = new Vector();
                    items.addElement(createTextItem(1, false, "乐游ID：" + userId,
                            5, 1, null, fontPlain, colorGray));
                    groupRows.addElement(createRowGroup(0, items, rowHeight, -1));
                    //重新添加
                    items = new Vector();
                    items.addElement(createTextItem(1, false, "密  码：******",
                            5, 1, null, fontPlain, colorGray));

                    // The link is placed after the width of the unmasked label, so it does not
                    // overlap when the password is shown; its SHOW_PSW action routes activation to
                    // togglePasswordMask.
                    items.addElement(createTextItem(1, true, "（显示）",
                            5 + fontPlain.stringWidth("密  码：" + password), 1, "SHOW_PSW", fontUnderlined, colorAccent));
                    groupRows.addElement(createRowGroup(0, items, rowHeight, -1));

                    //登录成功，保存账号
                    LiveChargeForm.saveAccount(userId, password, useHttps);
                }
            } else {
                message = msg;
                messageShown = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示密码或者隐藏密码
     */
    private void togglePasswordMask() {
        // Works on group 2 of section 0, which has this two-item layout only after
        // applyLoginResponse rebuilt the header.
        Vector groupRows = (Vector) rows[0];
        Vector items = (Vector) ((Object[]) groupRows.elementAt(2))[1];
        // The mask is detected by asterisks after the label, so indexOf is above 0 exactly while
        // the password is hidden.
        if (((Object[]) items.elementAt(0))[2].toString().indexOf("****") > 0) {
            ((Object[]) items.elementAt(0))[2] = "密  码：" + password;
            ((Object[]) items.elementAt(1))[2] = "（隐藏）";
        } else {
            ((Object[]) items.elementAt(0))[2] = "密  码：******";
            ((Object[]) items.elementAt(1))[2] = "（显示）";
        }
    }

    /**
     * 控制章节内容是否隐藏，显示
     *
     * @param sectionIndex 章节索引
     */
    private void selectSection(int sectionIndex) {
        //第一个和最后一个章节不能收起
        boolean show = ((Boolean) ((Object[]) sections[selectedSection])[2]).booleanValue();
        // When another middle section is selected and expanded, it collapses and its header
        // colours are restored; the first and last sections are never collapsed here.
        if (((Boolean) ((Object[]) sections[selectedSection])[2]).booleanValue()
                && sectionIndex != selectedSection && selectedSection != 0 && selectedSection != sections.length - 1) {//对此直接变色
            Vector groupRows = (Vector) rows[selectedSection];
            Vector items = (Vector) ((Object[]) groupRows.elementAt(0))[1];
            //收起前一个章节并还原标题颜色
            ((Object[]) items.elementAt(0))[7] = colorGray + "";
            ((Object[]) groupRows.elementAt(0))[3] = colorRowBg + "";
            ((Object[]) sections[selectedSection])[2] = new Boolean(!show);
        }
        selectedSection = sectionIndex;

        // A chosen middle section flips between shown and hidden, and its header turns white on
        // the accent colour when shown and gray on the row background when hidden.
        if (selectedSection != 0 && selectedSection != sections.length - 1) {
            //
            show = ((Boolean) ((Object[]) sections[selectedSection])[2]).booleanValue();
            ((Object[]) sections[selectedSection])[2] = new Boolean(!show);
            Vector groupRows = (Vector) rows[selectedSection];
            Vector items = (Vector) ((Object[]) groupRows.elementAt(0))[1];
            if (((Boolean) ((Object[]) sections[selectedSection])[2]).booleanValue()) {
                ((Object[]) items.elementAt(0))[7] = colorWhite + "";
                ((Object[]) groupRows.elementAt(0))[3] = colorAccent + "";
            } else {
                ((Object[]) items.elementAt(0))[7] = colorGray + "";
                ((Object[]) groupRows.elementAt(0))[3] = colorRowBg + "";
            }
        }

        //
        scrollOffset = 0;
        // When the header would sit low on the screen, the view scrolls by about half a screen of
        // rows, rounded up to an even count. Example: screenHeight 320 and rowHeight 22 give
        // 320/22 = 14, half is 7, odd becomes 8, so scrollOffset is -176.
        if ((topImage.getHeight() + rowHeight * (selectedSection - 1) + rowHeight * 2) > screenHeight - rowHeight * 4) {
            //可视多少个
            int count = (screenHeight / rowHeight) / 2;
            if (count % 2 > 0) {
                count++;
            }
            scrollOffset = -rowHeight * count;
        }
        // 9999 stops the neighbour checks in updateFocus from matching, so prevItem and nextItem
        // are dropped and rebuilt once paint reaches the focused item and writes its real index.
        if (focusedItem != null) {
            focusedItem[0] = "9999";
        }
    }

    /**
     * Finds a section by its raw header text with placeholders included; when nothing matches it
     * returns 0, the first section.
     */
    private int findSectionIndex(String pText) {
        int sectionIndex = 0;
        for (int i = 0; i < sections.length; i++) {
            if (pText.equals(((Object[]) sections[i])[0].toString())) {
                sectionIndex = i;
                break;
            }
        }
        return sectionIndex;
    }

    /**
     * 创建标准的章节模型
     *
     * @param pTitle 章节名称
     * @param pKey 要执行的KEY动作
     * @param pShowContent 是否显示内容
     * @param pHasLoaded 是否已经加载
     * @param pNeedLogin 是否需要登录
     * @return
     */
    private Object[] createSection(String pTitle, String pKey, boolean pShowContent, boolean pHasLoaded, boolean pNeedLogin) {
        // Flags are stored as Boolean objects, and other code casts indexes 2, 3 and 4 back to
        // Boolean.
        Object[] section = new Object[5];
        //内容模型
        /*
         *0:pTitle
         *1:pKey
         *2:pShowContent
         *3:pHasLoaded
         *4:pNeedLogin
         */
        section[0] = pTitle;
        section[1] = pKey;
        section[2] = new Boolean(pShowContent);
        section[3] = new Boolean(pHasLoaded);
        section[4] = new Boolean(pNeedLogin);
        return section;
    }

    /**
     * 创建分组行
     *
     * @param pSectionIndex 所在哪个章节
     * @param pItems 具体项目
     * @param pHeight 行高
     * @param pBgColor 背景色
     * @return
     */
    private Object[] createRowGroup(int pSectionIndex, Vector pItems, int pHeight, int pBgColor) {
        // Height and colour are stored as strings and parsed on every paint; a negative colour
        // such as -1 means the row gets no background fill.
        Object[] groupRow = new Object[4];
        //内容模型
        /*
         *0:所在哪个章节
         *1:Vector具体项目
         *2:pHeight
         *3:背景色
         */
        groupRow[0] = pSectionIndex + "";
        groupRow[1] = pItems;
        groupRow[2] = pHeight + "";
        groupRow[3] = pBgColor + "";
        return groupRow;
    }

    /**
     * 创建选中项目记录
     *
     * @param pSelectableIndex 可选项目序号
     * @param pItem 项目
     * @param pY 项目Y坐标
     * @param pRowHeight 行高
     * @param pSectionIndex 所在哪个章节
     * @return
     */
    private Object[] createRow(int pSelectableIndex, Object[] pItem, int pY, int pRowHeight, int pSectionIndex) {
        // Numbers are stored as strings like the other models; updateFocus compares index [0] with
        // selectableCount to find neighbours.
        Object[] row = new Object[5];
        //内容模型
        /*
         *0:pSelectableIndex
         *1:pItem
         *2:pY
         *3:pRowHeight
         *4:所在哪个章节
         */
        row[0] = pSelectableIndex + "";
        row[1] = pItem;
        row[2] = pY + "";
        row[3] = pRowHeight + "";
        row[4] = pSectionIndex + "";
        return row;
    }

    /**
     * 创建图片项目
     *
     * @param pItemType 项目类型
     * @param pSelectable 可选择
     * @param pImg 图片
     * @param pX 图片X
     * @param pValign 垂直排列方式
     * @param pAction 动作
     * @return
     */
    private Object[] createImageItem(int pItemType, boolean pSelectable, Image pImg, int pX, int pValign, String pAction) {
        // Type 0 item; paint counts it as selectable only when [1] is true.
        Object[] imageInfo = new Object[6];
        //内容模型
        /*
         *0:项目类型
         *1:可选择
         *2:图片
         *3:起始x
         *4:垂直对齐
         *5:动作
         */
        imageInfo[0] = pItemType + "";
        imageInfo[1] = new Boolean(pSelectable);
        imageInfo[2] = pImg;
        imageInfo[3] = pX + "";
        imageInfo[4] = pValign + "";
        imageInfo[5] = pAction;
        return imageInfo;
    }

    /**
     * 创建输入框信息
     *
     * @param pItemType 项目类型
     * @param pSelectable 可选择
     * @param pField 标签文字
     * @param pPropertName 属性名
     * @param pX 起始x
     * @param pWidth 框框宽度
     * @param pHeight 框框高度
     * @param pBgColor 框框背景
     * @param pValign 垂直方式
     * @param pValue 取值规则
     * @param pFont 字体
     * @param pColor 字体颜色
     * @return
     */
    private Object[] createInputField(int pItemType, boolean pSelectable, String pField, String pPropertName, int pX, int pWidth, int pHeight, int pBgColor, int pValign, String pValue, Font pFont, int pColor) {
        // Type 3 item; [3] becomes the TextBox title, which commandAction reads to decide whether
        // the user id or the password is being set.
        Object[] input = new Object[12];
        //内容模型
        /*
         *0:项目类型
         *1:可选择
         *2:标签文字
         *3:属性名
         *4:起始x
         *5:框框宽度
         *6:框框高度
         *7:框框背景
         *8:垂直方式
         *9:取值规则
         *10:字体
         *11:字体颜色
         */
        input[0] = pItemType + "";
        input[1] = new Boolean(pSelectable);
        input[2] = pField;
        input[3] = pPropertName;
        input[4] = pX + "";
        input[5] = pWidth + "";
        input[6] = pHeight + "";
        input[7] = pBgColor + "";
        input[8] = pValign + "";
        input[9] = pValue;
        input[10] = pFont;
        input[11] = pColor + "";
        return input;
    }

    /**
     * 创建文字项目
     *
     * @param pItemType 项目类型
     * @param pSelectable 可选择
     * @param pText 文字
     * @param pX 起始x
     * @param pValign 垂直对齐
     * @param pAction 动作
     * @param pFont 字体
     * @param pColor 颜色
     * @return
     */
    private Object[] createTextItem(int pItemType, boolean pSelectable, String pText, int pX, int pValign, String pAction, Font pFont, int pColor) {
        Object[] text = new Object[8];
        //内容模型
        /*
         *0:项目类型
         *1:可选择
         *2:文字
         *3:起始x
         *4:垂直对齐
         *5:动作
         *6:字体
         *7:颜色
         */
        text[0] = pItemType + "";
        text[1] = new Boolean(pSelectable);
        text[2] = pText;
        text[3] = pX + "";
        text[4] = pValign + "";
        text[5] = pAction;
        text[6] = pFont;
        text[7] = pColor + "";
        return text;
    }

    /**
     * 创建色块项目
     *
     * @param pItemType 项目类型
     * @param pX 起始x
     * @param pWidth 宽度
     * @param pHeight 高度
     * @param pColor 颜色
     * @return
     */
    private Object createBarItem(int pItemType, int pX, int pWidth, int pHeight, int pColor) {
        // Type 2 item; index 1 holds x instead of a selectable flag, and paint reads no flag for
        // type 2, so bars never take focus.
        Object[] info = new Object[5];
        //内容模型
        /*
         *0:项目类型
         *1:起始x
         *2:宽度
         *3:高度
         *4:颜色
         */
        info[0] = pItemType + "";
        info[1] = pX + "";
        info[2] = pWidth + "";
        info[3] = pHeight + "";
        info[4] = pColor + "";
        return info;
    }

    /**
     * Each frame runs any pending task before painting synchronously, so a task that blocks on the
     * network or the TextBox freezes drawing until it returns. The overlay describing the task was
     * already drawn by the paint that queued it.
     */
    public final void run() {
        while (running) {
            //添加处理动作是为了做提示（Canvas线程是指根据键值立即处理的。）
            processPendingTask();
            //请求绘制
            repaint();
            //立即处理异步请求绘画操作
            serviceRepaints();
            //暂时休眠(约30帧左右)
            sleep(33);
        }
    }

    /**
     * Runs the task queued during the previous paint and always resets pendingTask to 0, even when
     * no case matched.
     */
    private void processPendingTask() {
        Vector keys = new Vector();
        switch (pendingTask) {
            case 1:
                //查看信息
                String text = ((Object[]) focusedItem[1])[2].toString();
                int index = findSectionIndex(text);
                boolean needLogin = ((Boolean) ((Object[]) sections[index])[4]).booleanValue();
                // A section that needs login refuses to load without both credentials and moves
                // the focus to the missing field at the top; a public section loads with or
                // without credentials.
                if (needLogin) {
                    if (userId == null || userId.equals("")) {
                        message = "请输入乐游ID";
                        messageShown = true;
                        // 9999 is a temporary index; paint replaces it with the field's real index
                        // when it draws that item.
                        focusedItem = createRow(9999, userIdItem, 0, 0, 0);
                        scrollOffset = 0;
                    } else if (password == null || password.equals("")) {
                        message = "请输入密码";
                        messageShown = true;
                        focusedItem = createRow(9999, passwordItem, 0, 0, 0);
                        scrollOffset = 0;
                    } else {
                        // With credentials, every section key is requested together with userinfo,
                        // so one reply fills the whole page.
                        keys = buildQueryKeys(true);
                    }
                } else {
                    if (userId == null || userId.equals("") || password == null || password.equals("")) {
                        keys = buildQueryKeys(false);
                    } else {
                        keys = buildQueryKeys(true);
                    }
                }
                //构造发送包
                if (keys.size() > 0) {
                    // keys stays empty only in the branches where a login section lacks
                    // credentials, and then nothing is sent.
                    submitKeyQuery(keys, 0);
                }
                break;
            // Voting always requires both the user id and the password.
            case 2:
                //评分
                if (userId == null || userId.equals("")) {
                    message = "请输入乐游ID";
                    messageShown = true;
                    focusedItem = createRow(9999, userIdItem, 0, 0, 0);
                    scrollOffset = 0;
                } else if (password == null || password.equals("")) {
                    message = "请输入密码";
                    messageShown = true;
                    focusedItem = createRow(9999, passwordItem, 0, 0, 0);
                    scrollOffset = 0;
                } else {
                    submitScore();
                }
                break;
            case 4:
                //修改输入框信息
                if (textBox != null) {
                    // showModal blocks this thread until the TextBox is closed.
                    showModal(textBox);
                }
                break;
            case 5:
                //打开浏览器
                try {
                    // platformRequest returns true when the MIDlet must exit before the request
                    // can be handled, so in that case the MIDlet is destroyed and the loop stops.
                    boolean ok = midlet.platformRequest(pendingUrl);
                    if (ok) {
                        //退出
                        midlet.notifyDestroyed();
                        running = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        pendingTask = 0;
    }

    /**
     * Builds the query keys. With pPrivate true it puts userinfo first and adds every non-empty
     * section key; with false it leaves out sections needing login. Example: false gives
     * loadscore, gameuser, willplay, hotgame.
     */
    private Vector buildQueryKeys(boolean pPrivate) {
        Vector keys = new Vector();
        if (pPrivate) {
            //需要登录信息
            keys.addElement("userinfo");
        }
        for (int i = 0; i < sections.length; i++) {
            String strKey = ((Object[]) sections[i])[1].toString();
            boolean needLogin = ((Boolean) ((Object[]) sections[i])[4]).booleanValue();
            if (strKey != null && !strKey.equals("")) {
                if (pPrivate) {
                    //已经登录了的
                    keys.addElement(strKey);
                } else {
                    //没登录的
                    if (!needLogin) {
                        keys.addElement(strKey);
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Posts a vote for the focused poll:N button. Without a session key, it sends the user and
     * password and also requests the login and the private sections, so their data arrive with the
     * vote reply.
     */
    private void submitScore() {
        StringBuffer query = new StringBuffer();
        String keyText = "";
        if (userId == null || userId.equals("")) {
            //没有登录
        } else {
            // When a user id is set, a stored session key takes precedence over sending the user
            // id and password; without a user id the query starts directly with &gameCode.
            if (loginKey == null || loginKey.equals("")) {
                //登录数据
                query.append("u=" + userId);
                query.append("&p=" + password);
                keyText = "userinfo:gameuser:playedgame:chargeinfo:";
            } else {
                query.append("key=" + loginKey);
            }
        }
        //游戏代号
        query.append("&gameCode=" + gameCode);
        //请求数据
        keyText += "doscore";
        query.append("&keytext=" + keyText);
        //评分数
        String score = ((Object[]) focusedItem[1])[5].toString();
        // The action poll:4 becomes 4, because substring(5) skips the five characters of poll:.
        if (score.indexOf("poll:") != -1) {
            score = score.substring(5, score.length());
        }
        query.append("&score=" + score);

        //核心代码
        Hashtable result = requestWithRetry(serverUrl, query.toString(), "POST");
        //是否成功
        int code = Integer.parseInt(result.get("code").toString());
        // Code 0 means a body was received; any other code after the retries is shown in the
        // overlay.
        if (code == 0) {
            //成功下载数据,可以解析
            byte rp[] = (byte[]) result.get("data");
            parseResponse(rp);
        } else {
            message = "读取数据失败(" + code + ")";
            messageShown = true;
        }
        //之后全部都设为0
        pendingTask = 0;
    }

    /**
     * Sends up to three requests: a second one after any negative code, and a third if the second
     * reports an unexpected content type (-5). A connection failure (-3) before any successful
     * contact flips useHttps before the retry.
     */
    private Hashtable requestWithRetry(String url, String query, String method) {
        Hashtable result = null;
        try {
            result = sendHttpRequest(url, query, method);
            int code = Integer.parseInt(result.get("code").toString());
            if (code == -3) {
                if (!connected) {
                    //从未连接成功，切换连接方式
                    useHttps = !useHttps;
                }
            }
            if (code < 0) {
                result = sendHttpRequest(url, query, method);
            }
            code = Integer.parseInt(result.get("code").toString());
            if (code == -5) {
                //重试一次
                result = sendHttpRequest(url, query, method);
            }
        } catch (Exception e) {
            // An exception while reading the codes is reported as -7.
            result.put("code", (-7) + "");
        }
        return result;
    }

    /**
     * Returns a Hashtable with a string code and, on success, the raw body under data. Codes: -3
     * execute threw, -4 no response, -6 a status other than 200 or no body, -5 a 200 with another
     * content type, -8 any other exception, 0 success.
     */
    private Hashtable sendHttpRequest(String url, String query, String method) {
        Hashtable result = new Hashtable();
        try {
            //请求头
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            byte[] buf = null;
            method = method.toUpperCase();
            // Only POST carries the query, as a UTF-8 body; other methods send no body.
            if (method.equals("POST")) {
                buf = query.getBytes("UTF-8");
            }
            HttpRequest req = new HttpRequest(url, method, buf, headers);
            HttpResponse response = null;
            try {
                response = HttpRequest.execute(req, useHttps, "");
            } catch (Exception e) {
                result.put("code", (-3) + "");
                return result;
            }
            if (response == null) {
                //请求无效
                result.put("code", (-4) + "");
                return result;
            } else if (response.getStatusCode() != 200 || response.getBody() == null) {
                result.put("code", -6 + "");
                return result;
            } else {
                // Set before the content type is checked, so any 200 with a body counts as
                // successful contact.
                connected = true;
                //要判断返回头类型
                String contentType = response.getContentType();
                // Only a reply whose content type contains audio/midi or image/ counts as the
                // binary format parseResponse reads.
                if (contentType.indexOf("audio/midi") != -1 || contentType.indexOf("image/") != -1) {
                    //返回2进制数据
                    result.put("code", 0 + "");
                    result.put("data", response.getBody());
                    return result;
                }
                result.put("code", -5 + "");
                return result;
            }
        } catch (Exception e) {
            //结束
            result.put("code", -8 + "");
            return result;
        }
    }

    /**
     * 按key列表向服务器请求数据
     *
     * @param keys 要请求的key
     * @param queryAct 未使用
     */
    private void submitKeyQuery(Vector keys, int queryAct) {
        // Keys are joined with colons, for example userinfo:loadscore:gameuser.
        String keyText = "";
        for (int i = 0; i < keys.size(); i++) {
            if (keyText.equals("")) {
                keyText = keys.elementAt(i).toString();
            } else {
                keyText += ":" + keys.elementAt(i).toString();
            }
        }
        StringBuffer query = new StringBuffer();
        //包含登录的ID
        if (userId == null || userId.equals("")) {
            //没有登录
        } else {
            if (loginKey == null || loginKey.equals("")) {
                //登录数据
                query.append("u=" + userId);
                query.append("&p=" + password);
            } else {
                query.append("key=" + loginKey);
            }
        }
        //游戏代号
        query.append("&gameCode=" + gameCode);
        //请求数据
        query.append("&keytext=" + keyText);

        //核心代码
        Hashtable result = requestWithRetry(serverUrl, query.toString(), "POST");
        //是否成功
        int code = Integer.parseInt(result.get("code").toString());
        if (code == 0) {
            //成功下载数据,可以解析
            byte rp[] = (byte[]) result.get("data");
            parseResponse(rp);
        } else {
            message = "读取数据失败(" + code + ")";
            messageShown = true;
        }
        //之后全部都设为0
        pendingTask = 0;
    }

    /**
     * 根据查询key返回章节索引
     *
     * @param key 查询key
     * @return 章节索引，登录为999，评分为998，找不到为-1
     */
    private int indexOfQueryKey(String key) {
        // Returns 999 for userinfo, 998 for doscore, or the first section whose key matches; the
        // empty key matches section 0.
        int index = -1;
        //登陆信息
        if (key.equals("userinfo")) {
            return 999;
        }
        //评分
        if (key.equals("doscore")) {
            return 998;
        }
        //其他
        for (int i = 0; i < sections.length; i++) {
            if (((Object[]) sections[i])[1].toString().equals(key)) {
                return i;
            }
        }
        return index;
    }

    /**
     * 解析服务器返回的数据，一条一条解析
     *
     * @param rp 返回的二进制数据
     */
    private void parseResponse(byte[] rp) {
        // The reply is read with DataInputStream: first a UTF string holding a JSON array of
        // entries with q (query key), r (result code) and d (message), then one UTF string per
        // entry, in the same order, carrying that entry's payload.
        try {
            JSONArray jsonArray;
            JSONObject jsonData;
            ByteArrayInputStream bais = new ByteArrayInputStream(rp);
            DataInputStream dis = new DataInputStream(bais);
            //读取JSON内容
            String indexJson = dis.readUTF();
            //
            jsonArray = new JSONArray(indexJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonData = jsonArray.getJSONObject(i);
                //类型
                int qi = indexOfQueryKey(jsonData.get("q").toString());
                //读取数据
                String rv = dis.readUTF();
                //
                int code = Integer.parseInt(jsonData.get("r").toString());
                // Dispatch by section index: 1 and 998 go to the score handler, 3 to 5 are link
                // lists, 2 is the player list, 6 the payment records and 999 the login. Any other
                // index has its payload read and skipped.
                switch (qi) {
                    case 999:
                        applyLoginResponse(rv, code, jsonData.get("d").toString());
                        break;
                    case 998:
                    case 1:
                        applyScoreResponse(qi, rv, code, jsonData.get("d").toString());
                        break;
                    case 3:
                    case 4:
                    case 5:
                        applyLinkList(qi, rv, code, jsonData.get("d").toString());
                        break;
                    case 2:
                        applyNameList(qi, rv, code, jsonData.get("d").toString());
                        break;
                    case 6:
                        applyChargeRecords(qi, rv, code, jsonData.get("d").toString());
                        break;
                }
            }
        } catch (Exception ex) {
            // A read or parse failure stops at that entry; entries already applied keep their
            // changes.
            message = "数据分析失败(-7)";
            messageShown = true;
        }
    }

    /**
     * Walks every section's row groups top to bottom, adding each group's height to paintY; the
     * draw methods call updateFocus, so focus, scrolling and activation are all resolved inside
     * this pass.
     */
    protected final void paint(Graphics pG) {
        paintY = 0;
        pG.setClip(0, 0, screenWidth, screenHeight);
        //画板
        fillColorRect(pG, colorBackground, 0, 0, screenWidth, screenHeight);
        selectableCount = 0;//初始化
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                Vector groupRows = (Vector) rows[i];
                //章节隐藏
                int count = groupRows.size();

                // A hidden section draws only its header and its first separator.
                if (((Boolean) ((Object[]) sections[i])[2]).booleanValue() == false && count > 2) {
                    //多行都隐藏
                    count = 2;
                }
                //多少行
                for (int j = 0; j < count; j++) {
                    Object[] row = (Object[]) groupRows.elementAt(j);
                    int sectionIndex = Integer.parseInt(row[0].toString());
                    int bgColor = Integer.parseInt(row[3].toString());
                    int height = Integer.parseInt(row[2].toString());
                    // Backgrounds are filled for every row, including rows outside the screen.
                    fillColorRect(pG, bgColor, 0, scrollOffset + paintY, screenWidth, height);
                    //多少
                    Vector items = (Vector) row[1];
                    for (int k = 0; k < items.size(); k++) {
                        Object[] item = (Object[]) items.elementAt(k);
                        int itemType = Integer.parseInt(item[0].toString());
                        //统计可选项目
                        boolean selectable = false;
                        // Bars (type 2) are never counted, so selectable indexes cover only
                        // images, text and inputs.
                        if (itemType == 0 || itemType == 1 || itemType == 3) {
                            selectable = ((Boolean) item[1]).booleanValue();
                            if (selectable) {
                                selectableCount++;//可接受
                            }
                        }
                        //只绘制可见区域
                        if ((scrollOffset + paintY < screenHeight - rowHeight)
                                && (scrollOffset + paintY + height > 0)) {
                            // An item is drawn, and its updateFocus call made, only when its row
                            // overlaps the area above the footer, so scrolling and activation
                            // react only to visible items.
                            switch (itemType) {
                                case 0:
                                    drawImageItem(pG, item, height, sectionIndex);
                                    break;
                                case 1:
                                    drawTextItem(pG, item, height, sectionIndex);
                                    break;
                                case 2:
                                    drawBar(pG, item, height);
                                    break;
                                case 3:
                                    drawInputField(pG, item, height, sectionIndex);
                                    break;
                            }
                        }
                    }//for2
                    paintY += height;
                } //for1
            }
        } //for0

        //显示
        if (pendingTask > 0 || messageShown) {
            drawMessage(pG);
        }
        // Stored after the loop, so drawArrows and the next frame's scrolling see the full content
        // height.
        contentHeight = paintY;
        drawFooter(pG);
        drawArrows(pG);
    }

    /**
     * Negative colours mean no fill, so row groups created with -1 show the background below them.
     */
    private void fillColorRect(Graphics pG, int pColor, int pX, int pY, int pWidth, int pHeight) {
        if (pColor >= 0) {
            //分割符无背景色
            pG.setColor(pColor);
            pG.fillRect(pX, pY, pWidth, pHeight);
        }
    }

    /**
     * The up arrow shows while the page is scrolled down, and the down arrow while content reaches
     * past the footer. In the one frame after each 800 ms interval the arrows are drawn shifted,
     * which makes them blink.
     */
    private void drawArrows(Graphics pG) {
        int upArrowY = 0;
        int downArrowY = screenHeight - rowHeight - arrowDownImage.getHeight();
        //闪烁
        if (System.currentTimeMillis() - lastArrowBlink > arrowBlinkInterval) {
            upArrowY = arrowUpImage.getWidth() / 2;
            downArrowY = screenHeight - rowHeight - arrowDownImage.getHeight() - arrowDownImage.getHeight() / 2;
            lastArrowBlink = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastArrowBlink > arrowBlinkInterval) {
            lastArrowBlink = System.currentTimeMillis();
        }
        if (scrollOffset < 0) {
            //在上方
            pG.drawImage(arrowUpImage, (screenWidth - arrowUpImage.getWidth()) / 2, upArrowY, Graphics.TOP | Graphics.LEFT);
        }
        if (scrollOffset + contentHeight > screenHeight - rowHeight) {
            //在下方
            pG.drawImage(arrowDownImage, (screenWidth - arrowDownImage.getWidth()) / 2, downArrowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a footer bar one row high with the exit label on the left and the site label on the
     * right; pointerPressed hit-tests these same two areas.
     */
    private void drawFooter(Graphics g) {
        g.setColor(colorFooter);
        g.fillRect(0, screenHeight - rowHeight, screenWidth, rowHeight);
        g.setFont(fontPlain);
        g.setColor(colorWhite);
        //退出
        g.drawString("退出", 5, screenHeight - rowHeight + (rowHeight - fontPlain.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        //网址
        int webW = fontPlain.stringWidth("portal.example");
        g.drawString("portal.example", screenWidth - 5 - webW, screenHeight - rowHeight + (rowHeight - fontPlain.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A bar ignores row alignment and is drawn at the top of its row with its own height.
     */
    private void drawBar(Graphics g, Object[] pItem, int pRowHeight) {
        //矩形是有背景的
        g.setColor(Integer.parseInt(pItem[4].toString()));
        g.fillRect(Integer.parseInt(pItem[1].toString()), scrollOffset + paintY, Integer.parseInt(pItem[2].toString()), Integer.parseInt(pItem[3].toString()));

    }

    /**
     * Draws the label, then a box starting 2 px past the label and the value 5 px past it; the box
     * takes the focus colour while this item is focused.
     */
    private void drawInputField(Graphics g, Object[] pItem, int pRowHeight, int pSectionIndex) {
        boolean selectable = ((Boolean) pItem[1]).booleanValue();
        String label = pItem[2].toString();
        String propertyName = pItem[3].toString();
        int x = Integer.parseInt(pItem[4].toString());
        int w = Integer.parseInt(pItem[5].toString());
        int h = Integer.parseInt(pItem[6].toString());
        int boxColor = Integer.parseInt(pItem[7].toString());
        int valign = Integer.parseInt(pItem[8].toString());
        String template = pItem[9].toString();

        Font f = (Font) pItem[10];
        int fg = Integer.parseInt(pItem[11].toString());
        //获取内容
        String withUserId = replaceTokens(template, "${username}", userId);
        String value = replaceTokens(withUserId, "${password}", password);

        //
        int y = paintY + alignOffset(valign, pRowHeight, pRowHeight);

        //获取了焦点
        updateFocus(3, selectable, pItem, y, pRowHeight, pSectionIndex);
        g.setColor(boxColor);
        if (focusedItem != null && pItem == focusedItem[1]) {
            g.setColor(colorFocus);//获取了焦点
        }
        g.fillRect(x + f.stringWidth(label) + 2, scrollOffset + y, w, h);
        g.setColor(colorGray);
        g.drawRect(x + f.stringWidth(label) + 2, scrollOffset + y, w, h);

        // The box aligns with the full row height and the text with the font height, so with
        // centre alignment the text sits centred inside the row.
        y = paintY + alignOffset(valign, pRowHeight, f.getHeight());
        //显示
        g.setFont(f);
        g.setColor(fg);
        g.drawString(label, x, scrollOffset + y, Graphics.LEFT | Graphics.TOP);
        //密码是以*显示
        if (propertyName.equals("password")) {
            //密码显示
            if (password == null || password.equals("")) {
                // The password text is never drawn: empty shows nothing, and anything else shows
                // six asterisks whatever its length.
                g.drawString("", x + f.stringWidth(label) + 5, scrollOffset + y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString("******", x + f.stringWidth(label) + 5, scrollOffset + y, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            //直接绘图
            g.drawString(value, x + f.stringWidth(label) + 5, scrollOffset + y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws one text item, replacing ${GAME} with gameName at draw time so the stored text keeps
     * the placeholder. A focused header fills the full row width, coloured by its expanded state,
     * and may scroll sideways; other focused text gets a highlight box.
     */
    private void drawTextItem(Graphics g, Object[] pItem, int pRowHeight, int pSectionIndex) {
        boolean selectable = ((Boolean) pItem[1]).booleanValue();
        Font f = (Font) pItem[6];
        int y = paintY + alignOffset(Integer.parseInt(pItem[4].toString()), pRowHeight, f.getHeight());
        //默认颜色
        int fg = Integer.parseInt(pItem[7].toString());
        int textX = Integer.parseInt(pItem[3].toString());
        String text = pItem[2].toString();
        //替换成真实的游戏名称
        text = replaceTokens(text, "${GAME}", gameName);

        updateFocus(1, selectable, pItem, y, pRowHeight, pSectionIndex);

        //是否获焦点了
        boolean rollVisiable = false;
        if (focusedItem != null && pItem == focusedItem[1]) {
            //设置背景色
            if (pItem[5].toString().equals("TITLE")) {
                rollVisiable = true;
                // The last section is always expanded, but it is excluded here, so its focused
                // header uses the gray style.
                if (((Boolean) ((Object[]) sections[pSectionIndex])[2]).booleanValue() && pSectionIndex != sections.length - 1) {
                    //显示内容了,按本色显示
                    fg = colorWhite;
                    fillColorRect(g, colorFooter, 0, scrollOffset + paintY, screenWidth, pRowHeight);
                } else {
                    //没显示内容了,按另外一种色显示
                    fg = colorGray;
                    fillColorRect(g, colorTitleBar, 0, scrollOffset + paintY, screenWidth, pRowHeight);
                }
            } else {
                g.setColor(colorInputBg);
                g.fillRect(textX - 1, scrollOffset + y - 1, f.stringWidth(text) + 2, f.getHeight() + 2);
                g.setColor(colorFocus);
                g.drawRect(textX - 1, scrollOffset + y - 1, f.stringWidth(text) + 2, f.getHeight() + 2);
            }
        }
        //显示
        g.setFont(f);
        g.setColor(fg);
        if (rollVisiable) {
            //文字超出屏幕右边时滚动显示
            int w = f.stringWidth(text);
            // When the text runs past the right edge it moves left 1 px per frame until its end is
            // 10 px inside the screen, then moves right until the offset passes 0, and repeats.
            // Example: x 5, width 200, screen 176: it moves left until the offset is below -39.
            if (textX + w > screenWidth) {
                //滚动显示
                if (marqueeForward) {
                    marqueeOffset--;
                    if (marqueeOffset + textX + w < screenWidth - 10) {
                        //到底了
                        marqueeForward = false;
                    }
                } else {
                    marqueeOffset++;
                    if (marqueeOffset > 0) {
                        //到顶了
                        marqueeForward = true;
                    }
                }
            }
            g.drawString(text, marqueeOffset + textX, scrollOffset + y, Graphics.LEFT | Graphics.TOP);
        } else {
            //直接绘图
            g.drawString(text, textX, scrollOffset + y, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Draws a centred gray box 20 px wider than the message and 10 px taller than a row, over the
     * page content.
     */
    private void drawMessage(Graphics g) {
        g.setFont(fontPlain);
        int textWidth = fontPlain.stringWidth(message) + 20;
        //--------------
        g.setColor(colorGray);
        g.drawRect((screenWidth - textWidth) / 2 - 1, (screenHeight - rowHeight - 10) / 2 - 1, textWidth + 1, rowHeight + 10 + 1);
        g.setColor(colorGray);
        g.fillRect((screenWidth - textWidth) / 2, (screenHeight - rowHeight - 10) / 2, textWidth, rowHeight + 10);
        //--------------
        g.setColor(colorWhite);
        g.drawString(message, (screenWidth - fontPlain.stringWidth(message)) / 2,
                (screenHeight - fontPlain.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 更新焦点选择项目
     *
     * @param pItemType 要绘制的项目类型
     * @param pSelectable 是否可选择
     * @param pItem 项目
     * @param pY 起始Y
     * @param pRowHeight 行高
     * @param pSectionIndex 所在哪个章节
     */
    private void updateFocus(int pItemType, boolean pSelectable, Object[] pItem, int pY, int pRowHeight, int pSectionIndex) {
        //更新选中项目
        if (pSelectable) {
            // The first selectable item ever drawn becomes the focus; after that, drawing the
            // focused item refreshes its index, position and section.
            if (focusedItem == null) {
                focusedItem = createRow(selectableCount, pItem, pY, pRowHeight, pSectionIndex);
            } else {
                if (focusedItem[1].equals(pItem)) {
                    //更新位置信息
                    focusedItem[0] = selectableCount + "";
                    focusedItem[2] = pY + "";
                    focusedItem[3] = pRowHeight + "";
                    focusedItem[4] = pSectionIndex + "";
                }
            }
            if (focusedItem != null) {
                // The item drawn with index focus+1 becomes nextItem and the one with focus-1
                // becomes prevItem, each only while its slot is empty; stale neighbours whose
                // index no longer fits are dropped. Example: focus index 4 records item 5 as next
                // and item 3 as previous.
                if (Integer.parseInt(focusedItem[0].toString()) + 1 == selectableCount && nextItem == null) {
                    //作下一个
                    nextItem = createRow(selectableCount, pItem, pY, pRowHeight, pSectionIndex);
                }
                if (nextItem != null && Integer.parseInt(focusedItem[0].toString()) + 1 != Integer.parseInt(nextItem[0].toString())) {
                    //下一个无效
                    nextItem = null;
                }
                if (Integer.parseInt(focusedItem[0].toString()) - 1 == selectableCount && prevItem == null) {
                    //作上一个
                    prevItem = createRow(selectableCount, pItem, pY, pRowHeight, pSectionIndex);
                }
                if (prevItem != null && Integer.parseInt(focusedItem[0].toString()) - 1 != Integer.parseInt(prevItem[0].toString())) {
                    //上一个无效
                    prevItem = null;
                }
            }
        }
        //滚动
        if (actionState == ACTION_DOWN) {//向下滚动
            // Moving down: with a known next item, the focus jumps when paint reaches it;
            // otherwise the page scrolls one step if content still extends below two rows above
            // the bottom. If neither applies, the action stays pending for later items and frames.
            if (nextItem != null) {
                if (nextItem[1].equals(pItem)) {
                    //同一个
                    focusedItem = createRow(selectableCount, pItem, pY, pRowHeight, pSectionIndex);
                    actionState = ACTION_NONE;
                    nextItem = null;
                    prevItem = null;
                }
            } else {
                //是否滚轴
                if (scrollOffset + contentHeight > screenHeight - rowHeight * 2) {
                    //以一个ScrollStep向下滚动
                    scrollOffset -= scrollStep;
                    nextItem = null;
                    prevItem = null;
                    actionState = ACTION_NONE;
                }
            }
        }
        if (actionState == ACTION_UP) {//向上滚动
            // Moving up works the same way, but without a previous item it scrolls up one step,
            // clamps at 0 and always ends the action.
            if (prevItem != null) {
                if (prevItem[1].equals(pItem)) {
                    //同一个
                    focusedItem = createRow(selectableCount, pItem, pY, pRowHeight, pSectionIndex);
                    actionState = ACTION_NONE;
                    nextItem = null;
                    prevItem = null;
                }
            } else {
                //是否滚轴
                if (scrollOffset < 0) {
                    //以一个ScrollStep向上滚动
                    scrollOffset += scrollStep;
                    nextItem = null;
                    prevItem = null;
                }
                if (scrollOffset > 0) {
                    scrollOffset = 0;//到顶了
                }
                actionState = ACTION_NONE;
            }
        }
        //动作
        if (actionState == ACTION_ACTIVATE) {
            //找到了
            if (focusedItem != null
                    && focusedItem[1].equals(pItem)) {
                // Activation acts only on the focused item, at the moment paint reaches it.
                switch (pItemType) {
                    case 0:
                        //图片不用管它
                        break;
                    case 1:
                        //文字
                        String act = ((Object[]) focusedItem[1])[5].toString();
                        // A header whose section is not loaded queues a fetch (task 1) instead of
                        // toggling; refreshItem opens the section once its data arrives.
                        if (act.equals("TITLE")) {
                            //章节信息
                            boolean hasLoaded = ((Boolean) ((Object[]) sections[pSectionIndex])[3]).booleanValue();
                            if (!hasLoaded) {
                                //读取子菜单数据
                                message = "获取数据……";
                                pendingTask = 1;
                            } else {
                                selectSection(Integer.parseInt(focusedItem[4].toString()));
                            }
                        } else if (act.equals("SHOW_PSW")) {
                            togglePasswordMask();
                        } else if (act.indexOf("http://") != -1) {
                            //通过浏览器打开链接
                            openBrowser(act);
                        } else if (act.indexOf("poll:") != -1) {
                            //评分功能
                            message = "正在评分……";
                            pendingTask = 2;
                        } else if (act.endsWith("upPhoneMumber")) {
                            //寻找朋友
                            message = "正在寻找你的朋友…";
                            pendingTask = 3;
                        }
                        // Text activation always ends the action, including text without a
                        // recognised action.
                        actionState = ACTION_NONE;
                        break;
                    case 3:
                        //输入
                        message = "正在进入";
                        // The TextBox starts with the field's current value and takes the property
                        // name as its title.
                        String txt = ((Object[]) focusedItem[1])[9].toString();
                        //与取值进行替换
                        txt = replaceTokens(txt, "${username}", userId);
                        txt = replaceTokens(txt, "${password}", password);
                        textBox = createTextBox(txt, ((Object[]) focusedItem[1])[3].toString());
                        pendingTask = 4;
                        actionState = ACTION_NONE;
                        break;
                }
            }
        }
    }

    /**
     * An image can take focus like text, and a focused image gets an outline in the focus colour.
     */
    private void drawImageItem(Graphics g, Object[] pItem, int pRowHeight, int pSectionIndex) {
        boolean selectable = ((Boolean) pItem[1]).booleanValue();
        Image img = (Image) pItem[2];
        int y = paintY + alignOffset(Integer.parseInt(pItem[4].toString()), pRowHeight, img.getHeight());
        int imgX = Integer.parseInt(pItem[3].toString());
        updateFocus(0, selectable, pItem, y, pRowHeight, pSectionIndex);
        //
        g.drawImage(img, imgX, scrollOffset + y, Graphics.TOP | Graphics.LEFT);
        //是否获焦点了
        if (focusedItem != null && pItem == focusedItem[1]) {
            g.setColor(colorFocus);
            g.drawRect(imgX, scrollOffset + y, img.getWidth(), img.getHeight());
        }
    }

    /**
     * Vertical offset within a row: 0 top, 1 centred, 2 bottom, any other value 0. Example: a row
     * of 20 with content of 14, centred, gives 3.
     */
    private int alignOffset(int pAlign, int pListHeight, int pContentHeight) {
        int offset = 0;
        switch (pAlign) {
            case 0://顶部
                offset = 0;
                break;
            case 1://居中
                offset = (pListHeight - pContentHeight) / 2;
                break;
            case 2://底部
                offset = pListHeight - pContentHeight;
                break;
        }
        return offset;
    }

    /**
     * Touch reacts only in the footer: the exit label area stops the canvas, and the site label
     * area opens the home page.
     */
    protected final void pointerPressed(int pX, int pY) {
        if (pX >= 0 && pX <= fontPlain.stringWidth("退出") + 5 && pY >= screenHeight - rowHeight) {
            //退出
            running = false;
        } else if (pX >= screenWidth - fontPlain.stringWidth("portal.example") - 5 && pX <= screenWidth && pY >= screenHeight - rowHeight) {
            //访问首页
            openBrowser(homeUrl);
        }
    }

    /**
     * Keys only set state here; the next paint applies them.
     */
    protected final void keyPressed(int pKeyCode) {
        // While a message is shown, any key only dismisses it.
        if (messageShown) {
            messageShown = false;
            return;//直接退出这个动作，用于取消
        }
        if (pKeyCode == exitKey) {
            //退出
            running = false;
            return;
        }
        if (pKeyCode == webKey) {
            //打开网页
            openBrowser(homeUrl);
            return;
        }
        //取消滚动效果
        marqueeOffset = 0;
        //这个可返回所绑定的动作值
        int action = getGameAction(pKeyCode);
        //
        switch (action) {
            case FIRE:
                // OK
                actionState = ACTION_ACTIVATE;
                break;
            case LEFT://左方向键
            case RIGHT://右方向键
                // On a header, LEFT collapses an expanded section and RIGHT expands a collapsed
                // one by activating the header; on other items LEFT and RIGHT move like UP and
                // DOWN.
                boolean onTitle = ((Object[]) focusedItem[1])[5].toString().equals("TITLE");
                if (onTitle) {
                    int sectionIndex = Integer.parseInt(focusedItem[4].toString());
                    if (((Boolean) ((Object[]) sections[sectionIndex])[2]).booleanValue() && action == LEFT) {
                        actionState = ACTION_ACTIVATE;
                    } else if (((Boolean) ((Object[]) sections[sectionIndex])[2]).booleanValue() == false && action == RIGHT) {
                        actionState = ACTION_ACTIVATE;
                    }
                } else if (action == LEFT) {
                    actionState = ACTION_UP;
                } else {
                    actionState = ACTION_DOWN;
                }
                break;
            case UP://上方向键
                actionState = ACTION_UP;
                break;
            case DOWN://下方向键
                actionState = ACTION_DOWN;
                break;
        }

    }

    /**
     * Back leaves the values unchanged; any other command stores the text into userId or password
     * according to the TextBox title. Clearing textBoxActive releases showModal.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d == textBox) {
            if (c == backCommand) {
                //返回
                textBoxActive = false;
                return;
            }
            //读取标题
            if (textBox.getTitle().equals("userName")) {
                //用户名
                userId = textBox.getString();
            } else if (textBox.getTitle().equals("password")) {
                //设定密码
                password = textBox.getString();
            }
            textBoxActive = false;
        }
    }

    /**
     * Returns null when the image cannot be read.
     */
    private Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.err.println("Load image error from path -> " + path);
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Sleep the thread for a short period of time.
     *
     * @param pTime the time to sleep (in milliseconds)
     */
    private void sleep(long pTime) {
        // Interruptions are printed and otherwise ignored.
        try {
            Thread.sleep(pTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper method to open a web browser with the specified URL.
     *
     * @param url the URL to open in a browser
     */
    private void openBrowser(String url) {
        // Only queues the request; the run thread calls platformRequest after the overlay has been
        // drawn.
        message = "正在启动浏览器";
        pendingTask = 5;
        pendingUrl = url;
    }

    /**
     * 读取游戏信息文本
     */
    private void loadGameInfo() {
        //读取文本并以行为单位进行分解
        String fileText = readResource("/game.txt");
        // The text is split on CRLF: the first line is the title without its first character, the
        // second is the download link, and the remaining lines are joined with newlines as the
        // description. If the resource is missing or empty, these fields stay null.
        if (null != fileText && !fileText.equals("")) {
            String lines[] = splitString(fileText.toString(), "\r\n");
            //游戏标题/名称，去掉第一个字符
            gameTitle = lines[0];
            if (gameTitle.length() > 1) {
                gameTitle = gameTitle.substring(1, gameTitle.length());
            }
            freeDownloadUrl = lines[1];
            gameDescription = "";
            for (int i = 2; i < lines.length; i++) {
                if (gameDescription.equals("")) {
                    gameDescription = lines[i];
                } else {
                    gameDescription += "\n" + lines[i];
                }
            }
        }
    }

    /**
     * 以UTF-8读取资源文本
     *
     * @return 文本内容，读取失败时为空串
     */
    public final String readResource(String pResource) {
        // Reads in 1024-byte chunks and decodes the whole content as UTF-8; a missing resource or
        // any exception gives the empty string.
        String value = "";
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] data = new byte[1024];
        int len = 0;
        try {
            is = getClass().getResourceAsStream(pResource);
            if (is != null) {
                while ((len = is.read(data)) > 0) {
                    dos.write(data, 0, len);
                }
                //增加一个编码类型
                byte[] result = baos.toByteArray();
                value = new String(result, "UTF-8");
                is.close();
            }
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 初始化登陆信息
     */
    private void loadSavedLogin() {
        // Indexes 0, 1 and 4 of the saved record are the user id, the password and the transport
        // flag; only the text true, in any case, enables useHttps. On an exception the current
        // values stay.
        try {
            String records[] = LiveChargeForm.loadSavedAccount();
            userId = records[0].toString();
            password = records[1].toString();
            String tmp = records[4].toString().toLowerCase();
            if (tmp.toLowerCase().equals("true")) {
                useHttps = true;
            } else {
                useHttps = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 自动换行
     */
    public final String[] wrapText(String txt, Font font, int maxWidth) {
        txt = txt.trim();
        if (txt == "") {
            return new String[0];
        }
        int startLoc = 0;//可断行的位置
        //
        String word;
        int iPos, iStart;
        boolean ifEng;

        iPos = 0;
        iStart = 0;//当前行起始位置
        Vector v = new Vector();
        while (iPos < txt.length()) {
            char charTemp = txt.charAt(iPos);
            //是否是英文字符
            ifEng = charTemp < '\u00ff';
            boolean lineBreak = (charTemp == '\n');//遇到换行符，也换一下
            //如果是英文字符即空格的地方换行，如果是中文字符或换行符的地方换行
            if ((charTemp == ' ' && ifEng) || lineBreak || !ifEng) {
                startLoc = iPos;
            }
            // The last character is never measured; it only closes the final line.
            if (iPos < txt.length() - 1) {
                //检查word的宽是否超过页宽
                word = txt.substring(iStart, iPos + 1);
                // When the text from the line start through this character is too wide, or a
                // newline is reached, the line ends at the last break point, or at this character
                // if there is none, and a space or newline there is skipped. Example with 6 px
                // characters and maxWidth 30: ab cd efgh gives ab cd and efgh.
                if (font.stringWidth(word) > maxWidth || lineBreak) {
                    if (startLoc <= iStart) {
                        //本行没有可断行的位置，在当前字符前断行
                        startLoc = iPos;
                    }
                    v.addElement(txt.substring(iStart, startLoc));
                    iStart = txt.charAt(startLoc) == ' ' || txt.charAt(startLoc) == '\n' ? startLoc + 1 : startLoc;
                }
            } else {
                //当到了最后一个字符，加最后一行
                v.addElement(txt.substring(iStart, txt.length()));
            }
            iPos++;
        }
        String strDisplay[] = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            strDisplay[i] = (String) v.elementAt(i);
        }
        return strDisplay;
    }

    /**
     * 按分隔符拆分字符串
     */
    public final String[] splitString(String inputstr, String sep) {
        // Example: a, CRLF, b gives a and b; a trailing separator adds an empty last element, and
        // text without a separator gives one element.
        int begin, end, i;
        Vector v = new Vector();
        String result[] = null;
        begin = 0;
        end = inputstr.indexOf(sep);
        //
        while (end < inputstr.length() && end != -1) {
            v.addElement(inputstr.substring(begin, end));
            begin = end + sep.length();
            end = inputstr.indexOf(sep, begin);
        }
        v.addElement(inputstr.substring(begin));
        result = new String[v.size()];
        for (i = 0; i < v.size(); i++) {
            result[i] = (String) v.elementAt(i);
        }
        //
        v = null;
        return result;
    }

    /**
     * Replace all token in specified string with specified value
     *
     * @param src original string source
     * @param token string to be replaced
     * @param value new string value
     * @return new string object which is replaced all token
     */
    public static final String replaceTokens(String src, String token, String value) {
        // A null or empty source or token returns src unchanged.
        if (null == src || "".equals(src) || null == token || "".equals(token)) {
            return src;
        }
        String replacedStr = "";
        int curPos = 0;
        int pos = 0;

        // Example: x${GAME}y with Go gives xGoy; a null value is appended as the text null.
        while ((pos = src.indexOf(token, curPos)) != -1) {
            replacedStr = replacedStr + src.substring(curPos, pos);
            replacedStr = replacedStr + value;
            curPos = pos + token.length();
        }
        //
        if (curPos != src.length()) {
            replacedStr = replacedStr + src.substring(curPos);
        }
        return replacedStr;
    }

    private TextBox createTextBox(String str, String id) {
        // Input is limited to 12 characters with constraint 0 (TextField.ANY); the title carries
        // the property name that commandAction reads back.
        TextBox t = new TextBox(id, str, 12, 0);
        t.addCommand(okCommand);
        t.addCommand(backCommand);
        t.setCommandListener(this);
        return t;
    }

    //显示一个Form框，在无返回之前不会有任何动作
    private void showModal(Displayable frm) {
        // Shows the TextBox and polls every 60 ms on the calling thread, which is the run loop,
        // until commandAction clears textBoxActive; then the previous screen returns.
        Display d = Display.getDisplay(midlet);
        Displayable prev = d.getCurrent();
        textBoxActive = true;

        // display the form
        d.setCurrent(frm);

        // block thread
        while (textBoxActive) {
            sleep(60);
        }

        // re-select previous form
        d.setCurrent(prev);
    }

    private void startRunning() {
        // Each call starts a new run thread; the saved credentials are reloaded unless a session
        // key is already held.
        running = true;
        //开启一个线程，来重新绘画图形
        new Thread(this).start();
        if (loginKey == null || loginKey.equals("")) {
            //账号信息
            loadSavedLogin();
        }
    }

    /**
     * 显示画板，直到退出后再显示原来的界面
     */
    public final static void show(MIDlet pMidlet,
            Displayable pDisplayable,
            String pGameCode,
            String pGameName,
            String pKey,
            int pScreenWidth,
            int pScreenHeight,
            int pExitKey,
            int pWebKey) {
        // Creates the canvas on first use, starts it and shows it, then blocks the caller in 100
        // ms steps until running turns false. That happens on the exit key, the exit area, or a
        // browser request that needs the MIDlet to exit; then pDisplayable is shown.
        Display d = Display.getDisplay(pMidlet);
        if (instance == null) {
            instance = new LiveScoreCanvas(
                    pMidlet,
                    pGameCode,
                    pGameName,
                    pKey,
                    pScreenWidth,
                    pScreenHeight,
                    pExitKey,
                    pWebKey);
        }
        instance.startRunning();
        //缓存画板，然后显示它
        d.setCurrent(instance);
        while (instance.running) {
            instance.sleep(100);
        }
        //再显示另外一个
        d.setCurrent(pDisplayable);
    }
    //--------------------------------------------------------------------------
}
