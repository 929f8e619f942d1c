/*
 * Builds and runs framed panels: wrapped text boxes, text typed out a character at a time,
 * selectable lists, one-line selectors that cycle through labels, and paged containers that hold
 * other panels. A set-up method (setWrappedText, setTitledText, properties, setChoices or
 * addChild) measures the text and fills lines and the row metrics. It also sets kind, which later
 * picks the branch taken in update and paintAt. update runs once per tick: it reads keys through
 * Screen.engine, moves the selection or the scroll, drives the grow and shrink animations through
 * state, and reports choices to the shared display's onButtonResult. paintAt then draws the frame
 * through paintFrame and the rows for the current kind, translating the Graphics to the inner area
 * and undoing it before it ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single class serves every panel kind, and kind decides which of the fields below matter.
 */
public final class MenuPanel extends Screen
{
    /**
     * Shared by every panel. Containers read it in the constructor, and update, selectChoice and
     * painting always use it, so it must be assigned before panels are used. Every result is
     * reported through its onButtonResult.
     */
    public static BattleScreen display;
    /**
     * Scene that selectChoice and the auto-close timer return to. parent(Screen) also turns the
     * second soft key on or off together with it.
     */
    public Screen parent;
    public Sprite headerIcon;
    public Sprite[] icons;
    /**
     * suffixIcon is drawn just left of the first row when rows are centered. cursorIcon marks the
     * selected list row and is shifted sideways by blinkPhase.
     */
    public Sprite suffixIcon, cursorIcon;
    public boolean showCursor                        = true;
    public Sprite leftIcon;
    /**
     * Painted underneath this panel on each paintAt, and told through notifyChildren when onShow
     * runs.
     */
    public Screen subScreen;
    /**
     * Index 0 lets keys 1024 and 16 confirm and shows the first side bar. Index 1 lets key 2048
     * close the panel through selectChoice or the shrink animation. onHide turns both flags into
     * command labels.
     */
    public boolean[] softKeyEnabled             = {false, false};
    /**
     * With secondaryTexts, picks drawAligned at the row's right edge over drawStringRaw. For kind
     * 10 without an indent it also centers the rows through drawAligned. properties stores its
     * descOnRight argument here.
     */
    public boolean                centered                       = false;
    public String[]   secondaryTexts;
    public Vector items;
    /**
     * Optional per-row text colors indexed like lines; when null, every row uses textColor.
     */
    public int[]      itemColors;
    /// Marquee animation: index of the item being typed out and number of characters shown so far
    int marqueeItem;
    int marqueeChar;
    /**
     * Set while opening so that the end of the grow animation goes straight to state 3 instead of
     * state 2.
     */
    public boolean                    pendingClose;
    public boolean drawBorder                 = true;
    /**
     * Replaces the tiled frame with BattleScreen.drawGroundArea behind the panel.
     */
    public boolean                    useCustomBackground;
    /**
     * Stops the focus bar from being drawn when a container paints this panel as its focused
     * child.
     */
    public boolean                    suppressBar;
    /**
     * textColor is the default row color. frameColor fills the frame, and accentColor is the far
     * end of its top gradient, which paintFrame draws only when the two differ.
     */
    public int textColor = 16777215, accentColor = 6061751, frameColor = 6061751;
    /**
     * 2 when Layout.screenWidth is above 143, otherwise 1.
     */
    public static final int scaleFactor = Layout.screenWidth > 143 ? 2 : 1;
    /**
     * In state 0 the frame grows open, and state 1 turns into 3 on the next update. State 2 takes
     * input, state 3 stops both updating and painting, and state 4 shrinks the frame before
     * selectChoice runs.
     */
    public byte state                         = 2;
    /**
     * blinkCounter counts updates up to blinkPeriod, then blinkPhase flips between 0 and 2. The
     * phase is used as a pixel offset for the cursor icon and for the page arrows.
     */
    public short blinkPeriod             = (short) 3;
    public int blinkCounter;
    public int blinkPhase;
    /**
     * Turns the blink counter on; the text set-up methods and setChoices switch it according to
     * what they draw.
     */
    public boolean animating                  = true;
    /**
     * When false, update still advances the display blink and the pulse but skips blinking, input
     * and the animations.
     */
    public boolean active = true;
    /**
     * Whether the selected list row gets its filled highlight box.
     */
    public boolean showSelection          = true;
    public boolean enabled;
    /**
     * Row texts for every kind; for kind 14, the labels that selectedIndex cycles through.
     */
    public String[] lines;
    /**
     * drawX/drawY with width and height give the box being drawn right now. targetX/targetY are
     * the resting position. During the open and close animations, width and height move toward
     * targetWidth and targetHeight.
     */
    public int drawX, drawY;
    public int targetX, targetY, width, height;
    public int targetWidth, targetHeight, lineHeight;
    public Font font                     = Layout.defaultFont;
    /**
     * selectedIndex is the current row or label and itemCount the number of rows. When itemCount
     * exceeds lines.length, paintAt draws the last row without text.
     */
    public int selectedIndex;
    public int itemCount;
    /**
     * visibleCount is the number of rows that fit, capped at the number of lines. visibleRows is
     * the uncapped fit that list scrolling uses. scrollOffset is the first row shown.
     */
    public int                        visibleCount;
    public int                        visibleRows;
    public int                        scrollOffset;
    /// 7: typed text box, 10: text, 11: list, 14: choice, 15: container of panels
    public byte               kind;
    /**
     * Selector style for kind 14; only style 0 is painted, with the side arrows.
     */
    public byte                       subType;
    /**
     * Either flag makes paintAt repaint the display first when this panel is the engine's scene.
     * dirty is cleared on every paint, while needsRedraw stays set.
     */
    public boolean dirty                         = false;
    public boolean needsRedraw           = true;
    /**
     * rowPadding is the line height minus the font height, and textBaseline, half of it, is the
     * text's offset inside a row. textOffsetY shifts all rows down, and leftInset keeps the header
     * icon column free.
     */
    public int rowPadding, textOffsetY, textBaseline, leftInset;
    /**
     * Pixel offset still to be scrolled away; a positive value draws the rows lower than where
     * they will settle. update brings it back to 0 before it reads more keys.
     */
    public int scrollPixels;
    public String[] wrappedTitle;
    /**
     * -1 turns auto-close off. Any other value is lowered by 50 per update, and once it is no
     * longer above 0, the next update returns to parent.
     */
    public int autoCloseTimer            = -1;
    /**
     * Blend amount handed to paintFrame, out of 5 steps. It rises while a kind 10 auto-close timer
     * is within its last 250 and otherwise falls back toward 0.
     */
    public int pulse                     = 4;
    /**
     * Set by layoutItems when there are more lines than visible rows; it reserves 8 pixels for the
     * scroll bar.
     */
    public boolean scrollable                 = false;
    /**
     * Child panels of a kind 15 container, in the order they were added; focus moves along this
     * order.
     */
    public Vector children;
    /**
     * Index into children of the focused child, or -1 for none.
     */
    public int focusIndex                = -1;
    /**
     * Marks a child as reachable by nextFocusable; setChoices sets it.
     */
    public boolean selectable;
    /**
     * When set, every child gets running updates and the container does not move focus itself.
     */
    public boolean forwardInput;
    /**
     * Holds a page index, not a child index: it selects which pageHeights range paintAt draws, and
     * focusChild switches it.
     */
    public int activeChild;
    /**
     * Number of leading pages that some child has cut short, which means more content follows
     * them. paintAt draws the lower arrow while activeChild is below this count.
     */
    public int pageCount;
    /**
     * Heights of up to 5 pages, filled by addChild from baseHeight.
     */
    public int[] pageHeights;
    public int baseHeight;
    /**
     * Left x of the row text; -1 centers the rows on the row width instead.
     */
    public int itemIndent                = -1;
    public boolean iconOnLeft             = true;
    /**
     * Icon cell size for list rows. Icons are drawn left of itemIndent, and rows grow when
     * iconHeight is taller than the row.
     */
    public int iconWidth                    = 30;
    public int iconHeight                   = 13;
    /**
     * A non-zero value gives list rows a three-layer filled box and adds itself to the measured
     * text width; zero draws thin row outlines.
     */
    public int borderStyle;
    /**
     * When set, key 16 also presses key 2048 through the engine.
     */
    boolean holdKey                       = false;
    /**
     * When set, the key 2048 close first shrinks the frame in state 4 and calls selectChoice when
     * that ends.
     */
    boolean animateOpen                   = false;
    /**
     * Step for the close animation, doubled every frame. The open animation also doubles it and
     * resets it to 10.
     */
    int animStep                     = 10;
    /**
     * Swaps the row-moving keys from 1 and 2 to 128 and 512, and replaces the scroll bar with end
     * markers.
     */
    public boolean horizontal;
    /// Bits 1, 2, 4 and 8 turn off the top, bottom, left and right border
    public int layoutFlags;

    /**
     * Inner margins, applied on each side whose border bit in layoutFlags is clear.
     */
    public static byte paddingX = 4;
    public static byte paddingY = 2;

    /**
     * Tiles the frame sprite inside the panel instead of using a flat fill with a gradient.
     */
    boolean useBorderFill                 = true;
    /// Colored ranges of the text: {start, end, color}
    Vector highlights;

    /**
     * For a container (kind 15), the usable height is the view height less one button sprite row,
     * and blinking is on. Lists start with both soft keys enabled. display must be set before a
     * container is built.
     */
    public MenuPanel(byte kind, int flags, int windowHeight)
    {
        this.kind = kind;
        layoutFlags = flags;
        if (kind == 15)
        {
            baseHeight = display.viewHeight;
            if (display.buttonSprites != null)
            {
                baseHeight -= display.buttonSprites.frameHeight;
            }
            animating = true;
        }
        else if (kind == 11)
        {
            softKeyEnabled[0] = true;
            softKeyEnabled[1] = true;
        }
    }

    /**
     * Places the child with placeAt and files it under the page where its top lands. The first
     * call derives 5 page heights from baseHeight, so baseHeight must be final by then; later
     * pages lose a button row. Example: baseHeight 200 and buttons 20 high give
     * {200,180,180,180,180}. A child at y 190 that is 30 high crosses the end of page 0, so page 0
     * shrinks to 190, pageCount becomes 1, and that child now starts page 1.
     */
    public final void addChild(MenuPanel child, int x, int y, int anchor)
    {
        if (children == null)
        {
            children = new Vector();
        }
        if (pageHeights == null)
        {
            pageHeights = new int[5];
            for (int i = 0; i < 5; i++)
            {
                pageHeights[i] = baseHeight;
                if (i > 0 && display.buttonSprites != null)
                {
                    pageHeights[i] -= display.buttonSprites.frameHeight;
                }
            }
        }
        child.placeAt(x, y, anchor);
        // Subtracts whole pages until yPos is an offset inside the page that holds the child's
        // top; a child below all 5 pages leaves them unchanged.
        int yPos = child.targetY;
        for (int i = 0; i < 5; i++)
        {
            if (yPos >= pageHeights[i])
            {
                yPos -= pageHeights[i];
            }
            else
            {
                // a child crossing the page end shortens that page
                if (yPos + child.height > pageHeights[i])
                {
                    pageHeights[i] = yPos;
                    if (i + 1 > pageCount)
                    {
                        pageCount = i + 1;
                    }
                }
                break;
            }
        }

        // The container draws the soft keys. onHide still shows the container's label when a later
        // setSoftKey turns a child's key back on.
        child.setSoftKey((byte) 0, false);
        child.setSoftKey((byte) 1, false);
        children.addElement(child);
    }

    /**
     * Sets the resting position from an anchor point. anchor holds anchor bits: 1 centers and 8
     * right-aligns horizontally, and 2 centers and 32 bottom-aligns vertically. These match the
     * Graphics constants HCENTER, RIGHT, VCENTER and BOTTOM. width and height must already be
     * final.
     */
    public final void placeAt(int x, int y, int anchor)
    {
        targetX = x;
        targetY = y;
        // Example: width 40, height 20 and anchor 1|32 at (100, 80) give targetX 80 and targetY
        // 60.
        if ((anchor & 1) != 0)
        {
            targetX -= width >> 1;
        }
        else if ((anchor & 8) != 0)
        {
            targetX -= width;
        }
        if ((anchor & 2) != 0)
        {
            targetY -= height >> 1;
        }
        else if ((anchor & 32) != 0)
        {
            targetY -= height;
        }
        // Snapping the drawn position to the target makes a panel that does not animate appear at
        // its resting place at once.
        drawX = targetX;
        drawY = targetY;
    }

    /**
     * Sets up text typed out a character at a time (kind 7). The text is wrapped to the width left
     * after leftInset, 2 pixels and the side paddings, laid out as kind 10, then switched to kind
     * 7 with blinking on and the scroll bar off. A portraitId other than -1 loads display's
     * portrait into leftIcon, which is drawn above the panel on the side that iconOnLeft picks.
     */
    public final void setWrappedText(String text, int maxWidth, int panelHeight, byte portraitId, boolean iconOnLeft)
    {
        itemIndent = 2;
        this.iconOnLeft = iconOnLeft;
        if (portraitId != -1)
        {
            leftIcon = display.loadPortrait(portraitId);
        }
        int textWidth = maxWidth;
        textWidth -= leftInset + 2;
        if ((layoutFlags & 4) == 0)
        {
            textWidth -= paddingX;
        }
        if ((layoutFlags & 8) == 0)
        {
            textWidth -= paddingX;
        }
        // parseMarkup also rebuilds highlights, so the offsets it stores match the parsed text
        // that is wrapped here.
        String parsedText = parseMarkup(text);
        lines = Screen.wrapText(parsedText, textWidth, Layout.defaultFont);
        layoutItems(null, lines, maxWidth, panelHeight, Layout.fontLineHeight, (byte) 0);
        scrollable = false;
        animating = true;
        kind = 7;
    }

    /**
     * Lays out a title above wrapped body text. The text is wrapped once. If layoutItems then
     * finds it must scroll, the text is wrapped again 8 pixels narrower so the rows clear the
     * scroll bar, and laid out again because the new wrap can change the line count. mode picks
     * how layoutItems finds textOffsetY.
     */
    public final void setTitledText(Sprite icon, String title, String text, int maxWidth, int panelHeight, byte mode)
    {
        if (icon != null)
        {
            headerIcon = icon;
        }
        int textWidth = maxWidth;
        textWidth -= leftInset;
        if ((layoutFlags & 4) == 0)
        {
            textWidth -= paddingX;
        }
        if ((layoutFlags & 8) == 0)
        {
            textWidth -= paddingX;
        }
        String parsedText = parseMarkup(text);
        lines = Screen.wrapText(parsedText, textWidth, Layout.defaultFont);
        layoutItems(title, lines, maxWidth, panelHeight, Layout.fontLineHeight, mode);
        if (scrollable)
        {
            // make room for the scroll bar
            textWidth -= 8;
            lines = Screen.wrapText(parsedText, textWidth, Layout.defaultFont);
            layoutItems(title, lines, maxWidth, panelHeight, Layout.fontLineHeight, mode);
        }
    }

    /**
     * Titled text without an icon, in mode 3, so the rows are centered vertically in the space
     * left under the title.
     */
    public final void setHeaderText(String title, String text, int maxWidth, int panelHeight)
    {
        setTitledText(null, title, text, maxWidth, panelHeight, (byte) 3);
    }

    /**
     * Turns lines into a text panel (kind 10, state 2). A panelHeight above zero is the panel
     * height; at zero or less the view height is used to fit rows; below zero the height shrinks
     * to the content.
     */
    public final void layoutItems(String title, String[] linesIn, int maxWidth, int panelHeight, int rowHeight, byte mode)
    {
        animating = false;
        width = maxWidth;
        height = panelHeight;
        itemCount = linesIn.length;
        selectedIndex = 0;
        scrollOffset = 0;
        scrollPixels = 0;
        scrollable = false;
        // Example: panelHeight 60, lineHeight 14, font height 12 and no border bits give
        // rowPadding 2, textBaseline 1, availableHeight 56 and visibleCount (56-2)/14 = 3. With 5
        // lines the panel scrolls, and mode 3 gives textOffsetY (56-42)/2 = 7.
        int textWidth = maxWidth;
        textWidth -= leftInset + paddingX * 2;
        if (headerIcon != null)
        {
            textWidth -= headerIcon.width;
            // Overwrites any earlier leftInset, so the header icon column is exactly the icon's
            // width.
            leftInset = headerIcon.width;
        }
        if (title != null)
        {
            wrappedTitle = Screen.wrapText(title, textWidth, Layout.defaultFont);
        }
        lines = linesIn;
        lineHeight = rowHeight;
        rowPadding = lineHeight - Layout.fontHeight;
        textBaseline = rowPadding / 2;
        int availableHeight = panelHeight;
        if (panelHeight <= 0)
        {
            availableHeight = display.viewHeight;
        }
        if ((layoutFlags & 1) == 0)
        {
            availableHeight -= paddingY;
        }
        if ((layoutFlags & 2) == 0)
        {
            availableHeight -= paddingY;
        }
        if (title != null)
        {
            availableHeight -= wrappedTitle.length * lineHeight;
        }
        // 2 pixels are kept free below the rows.
        visibleCount = (availableHeight - 2) / lineHeight;
        // A list with a fixed or view height snaps its height to whole rows plus the paddings; for
        // example, 3 rows of 14 give 42 + 2 + 4 = 48.
        if (kind == 11 && panelHeight >= 0)
        {
            availableHeight = visibleCount * lineHeight + 2;
            height = availableHeight;
            if ((layoutFlags & 1) == 0)
            {
                height += paddingY;
            }
            if ((layoutFlags & 2) == 0)
            {
                height += paddingY;
            }
        }
        // visibleRows keeps the uncapped count, so list scrolling and the row loop still know how
        // many rows fit when there are fewer lines.
        visibleRows = visibleCount;
        if (visibleCount > lines.length)
        {
            visibleCount = lines.length;
        }
        else if (visibleCount < lines.length)
        {
            scrollable = true;
        }
        if (panelHeight < 0)
        {
            // negative height: fit the content
            height = 0;
            if (wrappedTitle != null)
            {
                height = wrappedTitle.length * lineHeight;
            }
            height += visibleCount * lineHeight;
            // An icon taller than the text keeps the panel at least as high as the icon, plus the
            // row padding.
            if (headerIcon != null && height < headerIcon.height)
            {
                height = headerIcon.height + rowPadding;
            }
            if ((layoutFlags & 1) == 0)
            {
                height += paddingY;
            }
            if ((layoutFlags & 2) == 0)
            {
                height += paddingY;
                // The bottom padding also gets half the row padding, giving the last row's
                // baseline room; the total is then capped at the view height.
                height += textBaseline;
            }
            if (height > display.viewHeight)
            {
                height = display.viewHeight;
            }
        }
        else if (mode == 2)
        {
            // Mode 2 starts the rows right under the title. Other modes center the visible rows in
            // the space left, with an odd leftover rounded down.
            if (title != null)
            {
                textOffsetY = wrappedTitle.length * lineHeight + textBaseline;
            }
            else
            {
                textOffsetY = textBaseline;
            }
        }
        else
        {
            textOffsetY = (availableHeight - visibleCount * lineHeight) / 2;
        }
        // The caller's kind is always replaced here; setWrappedText and properties set their own
        // kind again afterwards.
        kind = 10;
        state = 2;
    }

    /**
     * Sets up a selectable list (kind 11) and places it. x and y are the anchor point and anchor
     * the anchor bits for placeAt. maxHeight is a height cap (or the height when autoHeight is
     * set), and alignment the indent alignment when the list is widened to minWidth.
     */
    public final void properties(String[] lines, Sprite[] icons, String[] descriptions, boolean descOnRight, int x, int y, int minWidth, int maxHeight, int anchor, int alignment, Sprite bulletIcon, boolean autoHeight, int rowHeight)
    {
        this.lines = lines;
        secondaryTexts = descriptions;
        this.icons = icons;
        itemCount = this.lines.length;
        centered = descOnRight;
        lineHeight = rowHeight;
        rowPadding = lineHeight - Layout.fontHeight;
        // When icons are given, rows grow to the icon height plus 2.
        if (this.icons != null && this.iconHeight > lineHeight)
        {
            lineHeight = this.iconHeight + 2;
        }
        // The widest row, plus the widest description when descriptions are given, decides the
        // width; borderStyle adds its own value.
        int maxTextWidth = measureWidth(this.lines) + borderStyle;
        if (descriptions != null)
        {
            maxTextWidth += measureWidth(descriptions, descOnRight);
        }
        // Example: widest text 50, no bullet or icons and paddingX 4 give width 50 + 4 + 8 = 62.
        // With minWidth 100 and alignment 4, the rows are indented (100 - 62) / 2 = 19 and the
        // width becomes 100.
        width = maxTextWidth + 4 + paddingX * 2;
        if (bulletIcon != null)
        {
            cursorIcon = bulletIcon;
            width = maxTextWidth + 4 + bulletIcon.width * 2;
            itemIndent = bulletIcon.width;
        }
        if (this.icons != null)
        {
            if (bulletIcon == null)
            {
                width = maxTextWidth + 4 + iconWidth + paddingX * 2;
                // Rows start after the icon cell and a padding, so drawItem can place each icon at
                // itemIndent - iconWidth.
                itemIndent = iconWidth + paddingX + 2;
            }
            else
            {
                width += iconWidth;
                itemIndent += iconWidth;
            }
        }
        // A list that is too wide is cut to the screen. One that is too narrow is widened to
        // minWidth: alignment 4 centers the items in the extra space, and alignment 0 indents them
        // from the left.
        if (width > screenWidth)
        {
            width = screenWidth;
        }
        else if (width < minWidth)
        {
            if (alignment == 4)
            {
                itemIndent = (minWidth - width) / 2;
            }
            else if (alignment == 0)
            {
                itemIndent = paddingX;
                if (bulletIcon != null)
                {
                    itemIndent = bulletIcon.width;
                }
                if (this.icons != null)
                {
                    if (bulletIcon == null)
                    {
                        itemIndent = iconWidth;
                    }
                    else
                    {
                        itemIndent = iconWidth + bulletIcon.width;
                    }
                }
            }
            width = minWidth;
        }
        // With autoHeight, maxHeight is the height and mode 2 starts the rows at the top.
        // Otherwise the height fits all rows plus padding, capped by a positive maxHeight, and
        // mode 3 centers the rows.
        if (autoHeight)
        {
            height = maxHeight;
            layoutItems(null, this.lines, width, height, lineHeight, (byte) 2);
        }
        else
        {
            int extraHeight = borderStyle == 0 ? rowPadding : 2;
            height = lineHeight * this.lines.length + extraHeight + paddingY * 2;
            if (height > maxHeight && maxHeight > 0)
            {
                height = maxHeight;
            }
            layoutItems(null, this.lines, width, height, lineHeight, (byte) 3);
        }
        // The scroll bar's 8 pixels are added to the width only while that still fits on screen;
        // at full width the rows give them up instead.
        if (width < screenWidth && scrollable)
        {
            width += 8;
        }
        // kind is set after layoutItems, which sets 10. placeAt runs last because it needs the
        // final width and height.
        kind = 11;
        placeAt(x, y, anchor);
    }

    /**
     * A plain list with an optional bullet icon and no row icons or descriptions; flags are the
     * anchor bits for placeAt.
     */
    public final void setItems(String[] items, int x, int y, int minWidth, int maxHeight, int flags, int alignment, Sprite icon, int cellHeight)
    {
        properties(items, null, null, false, x, y, minWidth, maxHeight, flags, alignment, icon, false, cellHeight);
    }

    /**
     * A kind 14 selector of style 0, without a cursor icon.
     */
    public final void setOptions(String[] options, int minWidth, int targetHeight)
    {
        setChoices(options, minWidth, targetHeight, null, (byte) 0);
    }

    /**
     * Builds a one-line selector (kind 14) that shows one label at a time. The width is the widest
     * label plus 16, plus two side-arrow frames for style 0, raised to minWidth. A negative
     * targetHeight sizes the panel to the taller of a text line and an arrow frame, plus the
     * paddings, which reads display.sideArrowSprites. An icon turns blinking on. Painting and
     * confirming read lines[selectedIndex], so labels must not be empty.
     */
    public final void setChoices(String[] labels, int minWidth, int targetHeight, Sprite icon, byte choiceType)
    {
        lines = labels;
        itemCount = lines.length;
        selectedIndex = 0;
        subType = choiceType;
        selectable = true;
        animating = false;
        height = targetHeight;
        if (icon != null)
        {
            cursorIcon = icon;
            animating = true;
        }
        width = measureWidth(lines) + 16;
        if (choiceType == 0)
        {
            width += display.sideArrowSprites.frameWidth * 2;
        }
        if (width < minWidth)
        {
            width = minWidth;
        }
        lineHeight = Layout.fontLineHeight;
        if (height < 0)
        {
            height = lineHeight;
            if (display.sideArrowSprites.frameHeight > height)
            {
                height = display.sideArrowSprites.frameHeight;
            }
            if ((layoutFlags & 1) == 0)
            {
                height += paddingY;
            }
            if ((layoutFlags & 2) == 0)
            {
                height += paddingY;
            }
        }
        kind = 14;
        state = 2;
    }

    /**
     * Marks the panel for a full repaint and asks the engine to repaint at once. If the sub screen
     * is a MenuPanel, its children have their dirty flag cleared without being shown; then this
     * panel's own children get onShow.
     */
    public final void onShow()
    {
        dirty = true;
        if (display != null)
        {
            Screen.engine.repaintNow();
        }
        if (subScreen != null && subScreen instanceof MenuPanel)
        {
            ((MenuPanel) subScreen).notifyChildren(true);
        }
        notifyChildren(false);
    }

    /**
     * Only containers act. With fromSubScreen false, each child runs onShow first. Either way, the
     * child's dirty flag is cleared afterwards, undoing the flag that onShow sets.
     */
    private final void notifyChildren(boolean fromSubScreen)
    {
        if (kind == 15)
        {
            for (int i = 0; i < children.size(); i++)
            {
                MenuPanel child = (MenuPanel) children.elementAt(i);
                if (!fromSubScreen)
                {
                    child.onShow();
                }
                child.dirty = false;
            }
        }
    }

    /**
     * Replaces the engine's commands with labels for the enabled soft keys, taken from strings 3
     * and 4 of Screen.getString. A container shows a key when it or any child has it on; addChild
     * turns the children's keys off, so only keys set again later count.
     */
    public final void onHide()
    {
        Screen.engine.clearCommands();
        int leftKey = softKeyEnabled[0] ? 1 : 0;
        int rightKey = softKeyEnabled[1] ? 1 : 0;
        if (kind == 15)
        {
            for (int i = 0; i < children.size(); i++)
            {
                MenuPanel child = (MenuPanel) children.elementAt(i);
                if (child.softKeyEnabled[0])
                {
                    leftKey = 1;
                }
                if (child.softKeyEnabled[1])
                {
                    rightKey = 1;
                }
            }
        }
        String textLeft = leftKey != 0 ? Screen.getString(3) : null;
        String textRight = rightKey != 0 ? Screen.getString(4) : null;
        Screen.engine.setCommands(textLeft, textRight);
    }

    public final void setSoftKey(byte index, boolean enabled)
    {
        softKeyEnabled[index] = enabled;
    }

    /**
     * Setting a parent enables the second soft key, whose close path returns to that parent; null
     * disables it.
     */
    public final void parent(Screen screen)
    {
        parent = screen;
        softKeyEnabled[1] = screen != null;
    }

    /**
     * Steps from focusIndex in the given direction, +1 or -1, to the next selectable child,
     * wrapping at both ends. Example: 4 children, focus 3 and direction +1 check child 0 next.
     * With no focus yet (-1), going forward returns -1 if it passes the end without a match, while
     * going back wraps to the last child.
     */
    public final int nextFocusable(int direction)
    {
        int start = focusIndex;
        int size = children.size();
        int index = start;
        while (true)
        {
            index += direction;
            if (index < 0)
            {
                index = size - 1;
            }
            else if (index >= size)
            {
                if (start < 0)
                {
                    return -1;
                }
                index = 0;
            }
            if (((MenuPanel) children.elementAt(index)).selectable)
            {
                break;
            }
        }
        return index;
    }

    /**
     * Finds the page holding the child's top by subtracting page heights. When that page differs
     * from activeChild, it calls onShow for a full repaint and switches to it. Example: with pages
     * {190,180,...}, a child at y 190 passes page 0 and lands at offset 0 of page 1.
     */
    public final void focusChild(MenuPanel child)
    {
        int y = child.targetY;
        for (int i = 0; i < 5; i++)
        {
            if (y < pageHeights[i])
            {
                // switch to the page holding the child
                if (activeChild != i)
                {
                    onShow();
                    activeChild = i;
                    break;
                }
            }
            else
            {
                y -= pageHeights[i];
                continue;
            }
            break;
        }
    }

    /**
     * Same as update(true): the panel reads keys.
     */
    public final void update() throws Exception
    {
        update(true);
    }

    /**
     * Goes back to parent first, then reports selectedIndex and its line as result type 1; with no
     * lines it reports -1 and null.
     */
    public final void selectChoice()
    {
        if (parent != null)
        {
            Screen.engine.setScene(parent);
        }
        if (lines == null || lines.length == 0)
        {
            display.onButtonResult(this, -1, null, (byte) 1);
        }
        else
        {
            display.onButtonResult(this, selectedIndex, lines[selectedIndex], (byte) 1);
        }
    }

    /**
     * Runs one tick. running is false for container children without focus, so they animate but
     * ignore keys. onButtonResult gets type 0 on confirm, 2 after stepping back and 3 after
     * stepping forward. The state switch at the end drives the grow and shrink animations.
     */
    public final void update(boolean running) throws Exception
    {
        if (state == 3)
        {
            return;
        }
        // The display blink and the pulse advance before the active check, so they keep going for
        // inactive panels.
        display.updateBlink();
        // Example: with pulse at 0 and the timer entering its last 250, pulse rises by 1 per
        // update, and paintFrame receives it as a blend out of 5.
        if (kind == 10 && autoCloseTimer > 0 && autoCloseTimer <= 250)
        {
            pulse++;
        }
        else if (pulse > 0)
        {
            pulse--;
        }
        if (!active)
        {
            return;
        }
        if (animating)
        {
            blinkCounter++;
            if (blinkCounter >= blinkPeriod)
            {
                if (blinkPhase == 0)
                {
                    blinkPhase = 2;
                }
                else
                {
                    blinkPhase = 0;
                }
                blinkCounter = 0;
            }
        }
        if (running && state == 2)
        {
            // Confirm keys count only while the first soft key is on, and the engine's keys are
            // then cleared.
            boolean confirmed = false;
            if (softKeyEnabled[0] && (Screen.engine.wasKeyPressed(1024) || Screen.engine.wasKeyPressed(16)))
            {
                confirmed = true;
                Screen.engine.clearKeys();
            }
            if (holdKey && Screen.engine.wasKeyPressed(16))
            {
                Screen.engine.pressKey(2048);
            }
            // A container moves focus among selectable children with keys 1 and 2, switching page
            // through focusChild. On confirm it reports focusIndex. It then updates each child,
            // giving running input only to the focused one unless forwardInput is set.
            if (kind == 15)
            {
                if (!forwardInput && focusIndex >= 0)
                {
                    if (kind == 15 && Screen.engine.wasKeyPressed(1))
                    {
                        if (kind == 15)
                        {
                            children.elementAt(focusIndex);
                            focusIndex = nextFocusable(-1);
                            focusChild((MenuPanel) children.elementAt(focusIndex));
                        }
                    }
                    else if (kind == 15 && Screen.engine.wasKeyPressed(2))
                    {
                        children.elementAt(focusIndex);
                        focusIndex = nextFocusable(1);
                        MenuPanel child = (MenuPanel) children.elementAt(focusIndex);
                        if (kind == 15)
                        {
                            focusChild(child);
                        }
                    }
                }
                if (confirmed)
                {
                    display.onButtonResult(this, focusIndex, "", (byte) 0);
                    return;
                }
                for (int i = 0; i < children.size(); i++)
                {
                    MenuPanel child = (MenuPanel) children.elementAt(i);
                    if (forwardInput)
                    {
                        child.update(true);
                    }
                    else
                    {
                        child.update(i == focusIndex);
                    }
                }
            }
            else if (kind == 14)
            {
                // Keys 4 and 8 cycle the label with wrap-around and report each change; confirm
                // reports the current label.
                if (Screen.engine.wasKeyPressed(4))
                {
                    selectedIndex--;
                    if (selectedIndex < 0)
                    {
                        selectedIndex = itemCount - 1;
                    }
                    if (kind == 14)
                    {
                        display.onButtonResult(this, selectedIndex, null, (byte) 2);
                    }
                }
                else if (Screen.engine.wasKeyPressed(8))
                {
                    selectedIndex++;
                    if (selectedIndex >= itemCount)
                    {
                        selectedIndex = 0;
                    }
                    if (kind == 14)
                    {
                        display.onButtonResult(this, selectedIndex, null, (byte) 3);
                    }
                }
                else if (confirmed)
                {
                    display.onButtonResult(this, selectedIndex, lines[selectedIndex], (byte) 0);
                    return;
                }
            }
            else if (kind == 10 || kind == 7 || kind == 11)
            {
                // Example: a timer of 1000 reaches 0 after 20 updates, and the 21st returns to
                // parent. Values that are not a multiple of 50 end below 0, which also returns.
                if (autoCloseTimer != -1)
                {
                    if (autoCloseTimer > 0)
                    {
                        autoCloseTimer -= 50;
                    }
                    else
                    {
                        Screen.engine.setScene(parent);
                    }
                }
                // smooth scrolling towards the current row
                if (scrollPixels > 0)
                {
                    // Each update removes lineHeight/3 + 1 pixels: with lineHeight 14, an offset
                    // of 14 becomes 9, then 4, then 0 after clamping.
                    scrollPixels -= lineHeight / 3 + 1;
                    if (scrollPixels < 0)
                    {
                        scrollPixels = 0;
                    }
                }
                else if (scrollPixels < 0)
                {
                    scrollPixels += lineHeight / 3 + 1;
                    if (scrollPixels > 0)
                    {
                        scrollPixels = 0;
                    }
                }
                // Keys are read only once the scroll has settled, so a new step never starts
                // mid-slide.
                if (scrollPixels == 0)
                {
                    if ((kind == 11 || kind == 10) && confirmed)
                    {
                        // An empty list takes the confirm without reporting a result.
                        if (lines.length != 0)
                        {
                            display.onButtonResult(this, selectedIndex, lines[selectedIndex], (byte) 0);
                        }
                        return;
                    }
                    // Step back; kind 7 reaches this only through key 128 in horizontal mode.
                    // Lists move the selection and wrap to the last row, scrolled to the bottom;
                    // for example, 10 rows with 4 visible give scrollOffset 6. Text panels just
                    // scroll up one row when they can.
                    if (kind != 7 && !horizontal && Screen.engine.wasKeyPressed(1) || horizontal && Screen.engine.wasKeyPressed(128))
                    {
                        if (kind == 11)
                        {
                            selectedIndex--;
                            if (selectedIndex < 0)
                            {
                                selectedIndex = itemCount - 1;
                                scrollOffset = itemCount - visibleRows;
                                if (scrollOffset < 0)
                                {
                                    scrollOffset = 0;
                                }
                            }
                            else if (selectedIndex < scrollOffset)
                            {
                                scrollOffset--;
                            }
                            display.onButtonResult(this, selectedIndex, null, (byte) 2);
                        }
                        else if (scrollOffset > 0)
                        {
                            scrollOffset--;
                        }
                        Screen.engine.clearKeys();
                    }
                    // Step forward; kind 7 also takes keys 2048 and 16 here.
                    if (!horizontal && Screen.engine.wasKeyPressed(2) || horizontal && Screen.engine.wasKeyPressed(512) || kind == 7 && (Screen.engine.wasKeyPressed(2048) || Screen.engine.wasKeyPressed(16)))
                    {
                        if (kind == 11)
                        {
                            selectedIndex++;
                            if (selectedIndex >= itemCount)
                            {
                                // Wrapping to the first row scrolls back to the top.
                                selectedIndex = 0;
                                scrollOffset = 0;
                            }
                            else if (selectedIndex >= scrollOffset + visibleRows)
                            {
                                scrollOffset++;
                            }
                            display.onButtonResult(this, selectedIndex, null, (byte) 3);
                        }
                        else
                        {
                            // Text scrolls while lines remain below the view. Kind 7 finishes any
                            // half-typed row by moving marqueeItem on, and sets scrollPixels to
                            // one row so the rows slide up over the next updates.
                            if (scrollOffset + visibleCount < lines.length)
                            {
                                if (kind == 7)
                                {
                                    if (marqueeChar != 0)
                                    {
                                        marqueeItem++;
                                        marqueeChar = 0;
                                    }
                                    scrollPixels = lineHeight;
                                }
                                scrollOffset++;
                            }
                            else
                            {
                                if (kind == 7)
                                {
                                    // first press finishes the typing, the next one closes
                                    if (marqueeChar != 0)
                                    {
                                        // -1 matches no row index, so paintAt stops typing and
                                        // prints every visible row in full.
                                        marqueeItem = -1;
                                        marqueeChar = 0;
                                        return;
                                    }
                                    display.onButtonResult(this, 0, null, (byte) 0);
                                    return;
                                }
                            }
                        }
                        Screen.engine.clearKeys();
                    }
                }
            }
            // Key 2048 closes. With animateOpen, the target shrinks to a 12 by 6 box at the
            // panel's center and state 4 plays it out; otherwise selectChoice runs now. The key is
            // released and cleared first.
            if (state == 2 && softKeyEnabled[1] && Screen.engine.wasKeyPressed(2048))
            {
                Screen.engine.releaseKey(2048);
                Screen.engine.clearKeys();
                if (animateOpen)
                {
                    // Example: targetX 20 and width 100 give 20 + 50 - 6 = 64, centering the
                    // 12-wide box.
                    targetX = targetX + (width >> 1) - 6;
                    targetY = targetY + (height >> 1) - 3;
                    targetHeight = 6;
                    targetWidth = 12;
                    animStep = 16;
                    state = 4;
                }
                else
                {
                    selectChoice();
                }
            }
        }

        switch (state)
        {
            case 0:
            {
                // opening: grow in width, then in height
                boolean isDone = true;
                // The width grows first, by half of what is left but at least 3, split evenly on
                // both sides. For example, 10 toward 100 grows by 45 on each side to 100 in one
                // step and snaps drawX to targetX. The tick that finishes the width still counts
                // as not done.
                if (width < targetWidth)
                {
                    int grow = (targetWidth - width) / 2;
                    if (grow < 3)
                    {
                        grow = 3;
                    }
                    drawX -= grow;
                    width += grow * 2;
                    animStep *= 2;
                    if (width >= targetWidth)
                    {
                        drawX = targetX;
                        width = targetWidth;
                        animStep = 10;
                    }
                    isDone = false;
                }
                else if (height < targetHeight)
                {
                    // The height then grows the same way; reaching it in this tick ends the
                    // animation at once.
                    int grow = (targetHeight - height) / 2;
                    if (grow < 3)
                    {
                        grow = 3;
                    }
                    drawY -= grow;
                    height += grow * 2;
                    animStep *= 2;
                    if (height >= targetHeight)
                    {
                        drawY = targetY;
                        height = targetHeight;
                    }
                    else
                    {
                        isDone = false;
                    }
                }
                // Once done, the panel goes to state 3 if a close was requested while opening, and
                // otherwise takes input in state 2.
                if (isDone)
                {
                    if (pendingClose)
                    {
                        state = 3;
                        pendingClose = false;
                        return;
                    }
                    state = 2;
                }
                return;
            }
            // State 1 closes on the next update without any animation.
            case 1:
                state = 3;
                return;
            case 4:
            {
                // closing: shrink in height, then in width
                boolean isDone = true;
                // The height shrinks first, by twice animStep on each side, and animStep doubles
                // every frame. For example, from 100 toward 6 with animStep 16, the first step
                // takes 64 off to reach 36, and the next overshoots and snaps to 6. The width then
                // shrinks the same way, and selectChoice runs in the tick it reaches its target.
                if (height > targetHeight)
                {
                    int shrink = animStep * 2;
                    drawY += shrink;
                    height -= shrink * 2;
                    animStep *= 2;
                    if (height <= targetHeight)
                    {
                        drawY = targetY;
                        height = targetHeight;
                        animStep = 16;
                    }
                    isDone = false;
                }
                else if (width > targetWidth)
                {
                    int shrink = animStep * 2;
                    drawX += shrink;
                    width -= shrink * 2;
                    animStep *= 2;
                    if (width <= targetWidth)
                    {
                        drawX = targetX;
                        width = targetWidth;
                    }
                    else
                    {
                        isDone = false;
                    }
                }
                if (isDone)
                {
                    selectChoice();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws at the panel's own position, without a focus bar.
     */
    public final void paint(Graphics graphics)
    {
        paintAt(graphics, 0, 0, false);
    }

    /**
     * Draws the panel offset by (offsetX, offsetY); drawCursor draws the focus bar that containers
     * pass to their focused child. As the engine's scene, the panel first repaints the display,
     * then any sub screen. The frame is drawn in every visible state and the content outside the
     * animation states 0 and 4. The content sits inside the insets that layoutFlags pick, with the
     * Graphics translated to its corner and restored at the end.
     */
    public final void paintAt(Graphics graphics, int offsetX, int offsetY, boolean drawCursor)
    {
        if (state == 3)
        {
            return;
        }
        if (Screen.engine.scene == this && (needsRedraw || dirty))
        {
            display.paint(graphics);
        }
        dirty = false;
        // The clip is reset to the full screen between stages, since the display, the sub screen
        // and the frame drawing change it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (subScreen != null)
        {
            subScreen.paint(graphics);
        }
        int baseX = drawX + offsetX;
        int baseY = drawY + offsetY;
        if (useCustomBackground)
        {
            BattleScreen.drawGroundArea(graphics, baseX, baseY, width, height);
        }
        else if (drawBorder)
        {
            paintFrame(graphics, baseX, baseY, width, height, layoutFlags, frameColor, accentColor, pulse, 5, useBorderFill);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // During the open and close animations, only the changing frame is shown.
        if (state == 0 || state == 4)
        {
            return;
        }
        int paintWidth = width;
        int paintHeight = height;
        // Top and left insets also move the origin; bottom and right insets only shrink the area.
        if ((layoutFlags & 1) == 0)
        {
            paintHeight -= paddingY;
            baseY += paddingY;
        }
        if ((layoutFlags & 2) == 0)
        {
            paintHeight -= paddingY;
        }
        if ((layoutFlags & 4) == 0)
        {
            baseX += paddingX;
            paintWidth -= paddingX;
        }
        if ((layoutFlags & 8) == 0)
        {
            paintWidth -= paddingX;
        }
        graphics.translate(baseX, baseY);
        graphics.setFont(font);
        // The header icon is drawn at the left, vertically centered, only while the first line
        // leaves room for two icon widths.
        if (headerIcon != null && (lines == null || font.stringWidth(lines[0]) < paintWidth - headerIcon.width * 2))
        {
            headerIcon.drawAnchored(graphics, 0, paintHeight / 2 - (headerIcon.height >> 1), 20);
        }
        if (drawCursor && !suppressBar)
        {
            graphics.setColor(16754688);
            if (paintHeight > Layout.fontLineHeight)
            {
                // A bar one text line high, centered vertically, marks the focused child.
                fillRoundRect(graphics, 0, paintHeight - Layout.fontLineHeight >> 1, paintWidth, Layout.fontLineHeight);
            }
            else
            {
                fillRoundRect(graphics, 0, 0, paintWidth, paintHeight);
            }
        }
        drawPanel:
        switch (kind)
        {
            case 7:
            case 10:
            case 11:
            {
                graphics.setFont(font);
                if (leftIcon != null)
                {
                    if (kind == 7)
                    {
                        // A kind 7 portrait hangs above the panel. The clip is a strip as tall as
                        // the icon, ending at the top padding and spanning the view width plus
                        // both paddings. The icon is drawn at its left or right end, as iconOnLeft
                        // picks.
                        graphics.setClip(-paddingX, -paddingY - leftIcon.height, display.viewWidth + paddingX * 2, leftIcon.height);
                        if (iconOnLeft)
                        {
                            leftIcon.drawAnchored(graphics, -paddingX, -paddingY, 36);
                        }
                        else
                        {
                            leftIcon.drawAnchored(graphics, paintWidth + paddingX, -paddingY, 40);
                        }
                    }
                    else
                    {
                        leftIcon.drawAnchored(graphics, -8, paintHeight, 36);
                    }
                }
                int titleBottom = 0;
                // rowsY starts as the y below the title rows.
                int rowsY = 0;
                int innerWidth = paintWidth - leftInset;
                // Title rows are centered over the inner width under a clip 10 pixels shorter than
                // the panel; the row area is then clipped to start below them.
                graphics.setClip(0, 0, innerWidth, height - 10);
                if (wrappedTitle != null)
                {
                    graphics.setColor(16777215);
                    for (int i = 0; i < wrappedTitle.length; i++)
                    {
                        Layout.drawStringRaw(graphics, wrappedTitle[i], leftInset + innerWidth / 2, rowsY + textBaseline, 17);
                        rowsY += lineHeight;
                    }
                    graphics.setColor(10463131);
                    titleBottom = rowsY;
                }
                graphics.setColor(textColor);
                // For lists the range covers visibleRows rather than visibleCount; either way it
                // is capped by itemCount below.
                int visibleStartIndex = scrollOffset;
                int visibleEndIndex = scrollOffset + visibleCount;
                if (kind == 11)
                {
                    visibleEndIndex = scrollOffset + visibleRows;
                }
                // while scrolling one more row is partly visible
                if (scrollPixels > 0)
                {
                    visibleStartIndex--;
                    // With a positive scrollPixels, one row above scrollOffset is included and
                    // drawn a row higher. Every row is then pushed down by scrollPixels.
                    rowsY -= lineHeight;
                }
                else if (scrollPixels < 0)
                {
                    visibleEndIndex++;
                }
                if (visibleEndIndex > itemCount)
                {
                    visibleEndIndex = itemCount;
                }
                // Example: one title row of 14, scrollPixels 0 and textOffsetY 7 put the first row
                // at y 21.
                int y = rowsY + (scrollPixels + textOffsetY);
                graphics.setClip(leftInset, titleBottom, innerWidth, paintHeight - titleBottom);
                int rowWidth = innerWidth;
                if (scrollable)
                {
                    rowWidth -= 8;
                }
                int centerX = leftInset + rowWidth / 2;
                int charOffset = 0;
                // charOffset counts the characters before the first drawn row, so highlight
                // ranges, which are offsets into the whole parsed text, can be matched row by row.
                if (highlights != null)
                {
                    for (int i = 0; i < visibleStartIndex; i++)
                    {
                        charOffset += lines[i].length();
                    }
                }
                for (int n = visibleStartIndex; n < visibleEndIndex; n++)
                {
                    if (kind == 11)
                    {
                        // With borderStyle set, list rows get a three-layer filled box starting at
                        // itemIndent; otherwise they get a thin outline.
                        if (borderStyle != 0)
                        {
                            graphics.setColor(3618852);
                            graphics.fillRect(itemIndent, y, rowWidth - itemIndent, lineHeight);
                            graphics.setColor(14408353);
                            graphics.fillRect(itemIndent + 1, y + 1, rowWidth - itemIndent - 2, lineHeight - 2);
                            graphics.setColor(7961677);
                            graphics.fillRect(itemIndent + 2, y + 2, rowWidth - itemIndent - 4, lineHeight - 4);
                        }
                        else
                        {
                            graphics.setColor(0);
                            graphics.drawRect(1, y, rowWidth - 2, lineHeight);
                        }
                    }
                    int rowColor;
                    if (kind == 11 && n == selectedIndex)
                    {
                        graphics.setColor(16754688);
                        if (cursorIcon != null && showCursor)
                        {
                            // The cursor icon moves sideways by blinkPhase. Icons whose iconHeight
                            // is above 20 are placed at the row's middle; smaller ones are placed
                            // at its bottom line.
                            if (iconHeight > 20)
                            {
                                cursorIcon.drawAnchored(graphics, blinkPhase, y - scrollPixels + (lineHeight >> 1), 6);
                            }
                            else
                            {
                                cursorIcon.drawAnchored(graphics, blinkPhase, y - scrollPixels + lineHeight, 36);
                            }
                        }
                        if (showSelection)
                        {
                            if (borderStyle != 0)
                            {
                                graphics.setColor(3618852);
                                graphics.fillRect(itemIndent, y, rowWidth - itemIndent, lineHeight);
                                graphics.setColor(12893817);
                                graphics.fillRect(itemIndent + 1, y + 1, rowWidth - itemIndent - 2, lineHeight - 2);
                                graphics.setColor(15857096);
                                graphics.fillRect(itemIndent + 2, y + 2, rowWidth - itemIndent - 4, lineHeight - 4);
                            }
                            else
                            {
                                graphics.fillRect(2, y + 1, rowWidth - 3, lineHeight - 2);
                            }
                            // An empty list draws only the selection box and leaves the whole
                            // switch, so no scroll bar is drawn.
                            if (lines.length == 0)
                            {
                                break drawPanel;
                            }
                        }
                        // When itemCount is larger than lines.length, the last row's box is drawn
                        // but its text is skipped.
                        if (itemCount > lines.length && n == itemCount - 1)
                        {
                            continue;
                        }
                        if (itemColors != null)
                        {
                            rowColor = itemColors[n];
                        }
                        else
                        {
                            rowColor = textColor;
                        }
                    }
                    else
                    {
                        if (itemCount > lines.length && n == itemCount - 1)
                        {
                            continue;
                        }
                        if (itemColors != null)
                        {
                            rowColor = itemColors[n];
                        }
                        else
                        {
                            rowColor = textColor;
                        }
                    }
                    graphics.setColor(rowColor);
                    if (itemIndent >= 0)
                    {
                        // Only the row named by marqueeItem is typed, and the row after it starts
                        // when this one is complete. Breaking out here keeps later rows hidden
                        // until typing reaches them.
                        if (kind == 7 && marqueeItem == n)
                        {
                            // typewriter effect: one more character each frame
                            graphics.drawString(lines[n].substring(0, marqueeChar), itemIndent, y + textBaseline, 20);
                            marqueeChar++;
                            if (marqueeChar >= lines[n].length())
                            {
                                marqueeItem++;
                                marqueeChar = 0;
                            }
                            break;
                        }
                        drawItem(graphics, n, y, charOffset, centerX);
                    }
                    else
                    {
                        if (kind == 10 && centered)
                        {
                            Layout.drawAligned(graphics, lines[n], centerX, y + (lineHeight >> 1), 0, 3);
                        }
                        else
                        {
                            drawItem(graphics, n, y, charOffset, centerX);
                        }
                        // suffixIcon sits just left of the centered first row.
                        if (suffixIcon != null && n == 0)
                        {
                            suffixIcon.drawAnchored(graphics, centerX - 1 - (font.stringWidth(lines[n]) >> 1), y + textBaseline, 24);
                        }
                    }
                    // Descriptions are right-aligned at the row's right edge, vertically centered
                    // through drawAligned or placed on the text baseline otherwise.
                    if (secondaryTexts != null)
                    {
                        if (centered)
                        {
                            Layout.drawAligned(graphics, secondaryTexts[n], leftInset + rowWidth, y + (lineHeight >> 1), 0, 10);
                        }
                        else
                        {
                            Layout.drawStringRaw(graphics, secondaryTexts[n], leftInset + rowWidth, y + textBaseline, 24);
                        }
                    }
                    y += lineHeight;
                    charOffset += lines[n].length();
                }
                // The thumb's size and position are proportional to the visible rows and
                // scrollOffset out of itemCount. Example: paintHeight 56 gives trackHeight 54.
                // With 3 of 10 rows visible, the thumb is 52*3/10 = 15 high, and scrollOffset 6
                // puts it at 52*6/10 + 2 = 33. Horizontal panels draw end markers instead, only
                // where there is more in that direction.
                if (scrollable)
                {
                    int arrowTop = titleBottom;
                    int arrowBottom = paintHeight;
                    int trackHeight = paintHeight - 2;
                    int trackX = innerWidth - 6;
                    if (trackHeight > 2 && !horizontal)
                    {
                        graphics.setColor(0);
                        fillRoundRect(graphics, trackX - 1, 0, 6, trackHeight + 2);
                        graphics.setColor(3231036);
                        fillRoundRect(graphics, trackX, 1, 4, trackHeight);
                        int thumbHeight = (trackHeight - 2) * visibleCount / itemCount;
                        if (thumbHeight < 1)
                        {
                            thumbHeight = 1;
                        }
                        graphics.setColor(10993997);
                        fillRoundRect(graphics, trackX + 1, (trackHeight - 2) * scrollOffset / itemCount + 2, 2, thumbHeight);
                    }
                    else
                    {
                        if (scrollOffset > 0 && horizontal)
                        {
                            Layout.drawAligned(graphics, "3", innerWidth - 1 - (Layout.textWidthOf((byte) 1, 1) >> 1), arrowTop, 1, 17);
                        }
                        if (scrollOffset + visibleCount < itemCount && horizontal)
                        {
                            Layout.drawAligned(graphics, "9", innerWidth - 1 - (Layout.textWidthOf((byte) 1, 1) >> 1), arrowBottom - 8, 1, 33);
                        }
                    }
                }
                break;
            }
            case 14:
            {
                graphics.setFont(font);
                if (subType == 0)
                {
                    graphics.setColor(textColor);
                    // Draws the current label centered, with side-arrow frames 0 and 1 at the left
                    // and right edges at mid height.
                    int middleY = paintHeight / 2;
                    Layout.drawStringRaw(graphics, lines[selectedIndex], paintWidth / 2, (paintHeight - Layout.fontHeight) / 2 - 1, 17);
                    display.sideArrowSprites.drawFrame(graphics, 0, 0, middleY, 6);
                    display.sideArrowSprites.drawFrame(graphics, 1, paintWidth, middleY, 10);
                }
                break;
            }
            case 15:
            {
                // only the children on the active page are drawn
                int pageOffset = 0;
                // Example: pages {190,180,...} with activeChild 1 give the range 190 to 370, and
                // the children are shifted up by 190.
                int pageStart = 0;
                int pageEnd = pageHeights[0];
                for (int i = 1; i <= activeChild; i++)
                {
                    pageStart = pageEnd;
                    pageEnd += pageHeights[i];
                }
                if (activeChild > 0)
                {
                    pageOffset = -pageStart;
                }
                for (int i = 0; i < children.size(); i++)
                {
                    MenuPanel child = (MenuPanel) children.elementAt(i);
                    // A child belongs to the page when its top y is in the range; focusIndex
                    // decides which child gets the focus bar.
                    if (child.targetY >= pageStart && child.targetY < pageEnd)
                    {
                        child.paintAt(graphics, 0, pageOffset, i == focusIndex);
                    }
                }
                graphics.setClip(0, 0, display.viewWidth, display.viewHeight);
                // The upper arrow, bobbing with blinkPhase, shows that earlier pages exist.
                if (activeChild > 0)
                {
                    display.arrowSprites.drawFrame(graphics, 1, display.viewWidth / 2, -blinkPhase, 17);
                }
                // Pages from pageCount on have nothing after them, so they get no lower arrow and
                // no cover.
                if (activeChild >= pageCount)
                {
                    break;
                }
                graphics.setColor(2370117);
                int pageBottom = pageHeights[activeChild];
                // Later pages were made a button row shorter in addChild, so that row is added
                // back. The area from there down to the view's bottom is filled, hiding children
                // that run past the page.
                if (activeChild > 0 && display.buttonSprites != null)
                {
                    pageBottom += display.buttonSprites.frameHeight;
                }
                graphics.fillRect(0, pageBottom, screenWidth, display.viewHeight - pageBottom);
                display.arrowSprites.drawFrame(graphics, 0, display.viewWidth / 2, display.viewHeight + blinkPhase, 33);
                break;
            }
            default:
                break;
        }
        // The translation is undone here, and the labeled break out of the switch also reaches
        // this line.
        graphics.translate(-baseX, -baseY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Side bars for the enabled soft keys are drawn only for the current scene while it takes
        // input.
        if (Screen.engine.scene == this && state == 2)
        {
            if (softKeyEnabled[0])
            {
                display.drawSideBar(graphics, 0, Screen.engine.leftAction, screenHeight);
            }
            if (softKeyEnabled[1])
            {
                display.drawSideBar(graphics, 1, Screen.engine.rightAction, screenHeight);
            }
        }
    }

    /**
     * Draws one row. With highlights, the whole line is drawn in the current color, then redrawn
     * in each overlapping range's color, clipped to that range's pixels; icons are skipped on that
     * path. Example: row "abcdef" at charOffset 10 with range {12, 14, c} redraws "cd", clipped
     * from the width of "ab". Otherwise, an optional icon goes left of itemIndent, and the text is
     * left-aligned at itemIndent, or centered on centerX when that is -1.
     */
    public final void drawItem(Graphics graphics, int index, int y, int charOffset, int centerX)
    {
        if (highlights != null)
        {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int textX = centerX - (font.stringWidth(lines[index]) >> 1);
            if (itemIndent >= 0)
            {
                textX = itemIndent;
            }
            graphics.drawString(lines[index], textX, y + textBaseline, 20);
            int lineEnd = charOffset + lines[index].length();
            for (int i = 0; i < highlights.size(); i++)
            {
                int[] range = (int[]) highlights.elementAt(i);
                int rangeStart = range[0];
                int rangeEnd = range[1];
                if (Screen.isBetween(rangeStart, rangeEnd, charOffset, lineEnd))
                {
                    // redraw the line clipped to the colored part
                    int from = rangeStart >= charOffset ? rangeStart : charOffset;
                    int to = rangeEnd <= lineEnd ? rangeEnd : lineEnd;
                    int relativeFrom = from - charOffset;
                    graphics.clipRect(textX + font.stringWidth(lines[index].substring(0, relativeFrom)), y + textBaseline,
                            font.stringWidth(lines[index].substring(relativeFrom, to - charOffset)), lineHeight);
                    graphics.setColor(range[2]);
                    graphics.drawString(lines[index], textX, y + textBaseline, 20);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            return;
        }
        // Any exception while drawing the icon is ignored, so a missing icon entry leaves the row
        // without an icon.
        try
        {
            if (icons != null && icons[index] != null)
            {
                icons[index].drawAnchored(graphics, itemIndent - iconWidth, y + (lineHeight >> 1) + 1 - iconHeight / 2, 0);
            }
        }
        catch (Exception ex)
        {
        }
        if (itemIndent >= 0)
        {
            graphics.drawString(lines[index], itemIndent, y + textBaseline, 20);
            return;
        }
        graphics.drawString(lines[index], centerX, y + textBaseline, 17);
    }

    private final int measureWidth(String[] texts)
    {
        return measureWidth(texts, false);
    }

    /**
     * Returns the widest string in texts, or 0 for null. With the flag set, widths come from
     * Layout.textWidth with style 0 instead of the default font.
     */
    private final int measureWidth(String[] texts, boolean descriptionsOnRight)
    {
        if (texts == null)
        {
            return 0;
        }
        int maxW = 0;
        int i = 0;
        int count = texts.length;
        while (i < count)
        {
            int currentW;
            if (descriptionsOnRight)
            {
                currentW = Layout.textWidth((byte) 0, texts[i]);
            }
            else
            {
                currentW = Layout.defaultFont.stringWidth(texts[i]);
            }
            if (currentW > maxW)
            {
                maxW = currentW;
            }
            i++;
        }
        return maxW;
    }

    /**
     * Two overlapping rectangles, one a pixel shorter at top and bottom and one a pixel narrower
     * on each side, leave the four corner pixels unpainted. A height of 2 or less gets a plain
     * rectangle.
     */
    public static final void fillRoundRect(Graphics graphics, int x, int y, int width_, int height_)
    {
        if (height_ <= 2)
        {
            graphics.fillRect(x, y, width_, height_);
            return;
        }
        else
        {
            graphics.fillRect(x, y + 1, width_, height_ - 2);
            graphics.fillRect(x + 1, y, width_ - 2, height_);
        }
    }

    /**
     * Fills the panel, adds a gradient at the top, then draws the tiled border unless all four
     * border bits are set. The bands are blended toward color by blend out of blendSteps; paintAt
     * passes its pulse out of 5.
     */
    public static final void paintFrame(Graphics graphics, int x, int y, int width_, int height_, int layoutFlags, int color, int color2, int blend, int blendSteps, boolean useTexture)
    {
        // Frame 8 of display.mapPanel is tiled over textured panels larger than 16 both ways; the
        // solid fill instead clips to the panel first.
        Sprite2 frameSprite = display.mapPanel;
        int bandY = y;
        // The gradient starts 4 pixels down when the top border is shown.
        if ((layoutFlags & 1) == 0)
        {
            bandY += 4;
        }
        if (useTexture)
        {
            if (width_ > 16 && height_ > 16)
            {
                BattleScreen.tileSpriteArea(graphics, x, y, width_, height_, frameSprite.frames[8]);
            }
        }
        else
        {
            graphics.setClip(x, y, width_, height_);
            graphics.setColor(color);
            graphics.fillRect(x, y, width_, height_);
        }
        int bandCount = 12;
        // Example: height 80 gives a quarter of 20 and 12 bands of 20/12 = 1 pixel; height 20
        // gives a quarter of 5, so 5 bands of 1 pixel. Each band is blended from color2 toward
        // color by i/bandCount, then further toward color by blend/blendSteps.
        if (color2 != color && !useTexture)
        {
            // gradient of up to 12 bands over the top quarter
            int quarterHeight = height_ / 4;
            int bandHeight = quarterHeight / 12;
            if (12 > quarterHeight)
            {
                bandCount = quarterHeight;
                bandHeight = 1;
            }
            for (int i = 0; i < bandCount; i++)
            {
                graphics.setColor(BattleScreen.interpolateColor(BattleScreen.interpolateColor(color2, color, i, bandCount),
                                                    color, blend, blendSteps));
                graphics.fillRect(x, bandY, width_, bandHeight);
                bandY += bandHeight;
            }
        }
        // 15 sets all four border bits, so no border is drawn.
        if (layoutFlags != 15)
        {
            paintFrameBorder(graphics, x, y, width_, height_, layoutFlags, frameSprite);
        }
    }

    /**
     * Tiles edge frames 1, 6, 3 and 4 along the top, bottom, left and right between the corners,
     * then draws corner frames 0, 2, 5 and 7. Example: width 100 with 8-pixel frames gives 100/8 -
     * 2 = 10 columns, plus 1 for the 4-pixel remainder. Each missing side adds a column, since no
     * corner takes its place. Corners are skipped when either size is 16 or less, and the clip is
     * reset to the full screen before them.
     */
    private final static void paintFrameBorder(Graphics graphics, int x, int y, int width_, int height_, int flags, Sprite2 items)
    {
        boolean left = (flags & 4) == 0;
        boolean right = (flags & 8) == 0;
        boolean top = (flags & 1) == 0;
        boolean bottom = (flags & 2) == 0;
        int columns = width_ / items.frameWidth - 2;
        if (width_ % items.frameWidth != 0)
        {
            columns++;
        }
        if (!left)
        {
            columns++;
        }
        if (!right)
        {
            columns++;
        }
        int rows = height_ / items.frameHeight - 2;
        if (height_ % items.frameHeight != 0)
        {
            rows++;
        }
        if (!top)
        {
            rows++;
        }
        if (!bottom)
        {
            rows++;
        }
        int tileX = x;
        if (left)
        {
            tileX += items.frameWidth;
        }
        int bottomY = y + height_ - items.frameHeight;
        for (int i = 0; i < columns; i++)
        {
            if (top)
            {
                items.drawFrame(graphics, 1, tileX, y, 0);
            }
            if (bottom)
            {
                items.drawFrame(graphics, 6, tileX, bottomY, 0);
            }
            tileX += items.frameWidth;
        }
        int tileY = y;
        if (top)
        {
            tileY += items.frameHeight;
        }
        int rightX = x + width_ - items.frameWidth;
        for (int i = 0; i < rows; i++)
        {
            if (left)
            {
                items.drawFrame(graphics, 3, x, tileY, 0);
            }
            if (right)
            {
                items.drawFrame(graphics, 4, rightX, tileY, 0);
            }
            tileY += items.frameHeight;
        }

        graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
        if (width_ <= 16 || height_ <= 16)
        {
            return;
        }
        if (left && top)
        {
            items.drawFrame(graphics, 0, x, y, 0);
        }
        if (right && top)
        {
            items.drawFrame(graphics, 2, rightX, y, 0);
        }
        if (left && bottom)
        {
            items.drawFrame(graphics, 5, x, bottomY, 0);
        }
        if (right && bottom)
        {
            items.drawFrame(graphics, 7, rightX, bottomY, 0);
        }
    }

    /// "/c" separates segments; a segment written as color + "/i" + text is drawn in that color.
    public final String parseMarkup(String input)
    {
        StringBuffer buffer = new StringBuffer();
        // Null or empty input is returned as it is, and highlights from earlier text are left in
        // place.
        if (input == null || input.equals(""))
        {
            return input;
        }
        highlights = null;
        Vector parts = new Vector();
        int tagLength = "/c".length();
        // Each pass cuts off the text before up to two tags, dropping empty pieces; the text after
        // the last tag is added after the loop. Example: "ab/c255/icd/cef" splits into "ab",
        // "255/icd" and "ef".
        do
        {
            int tagStart = input.indexOf("/c");
            if (tagStart != -1)
            {
                String part = input.substring(0, tagStart);
                if (part.length() > 0)
                {
                    parts.addElement(part);
                }
                input = input.substring(tagStart + tagLength);
            }
            int tagStart2 = input.indexOf("/c");
            if (tagStart2 != -1)
            {
                String part = input.substring(0, tagStart2);
                if (part.length() > 0)
                {
                    parts.addElement(part);
                }
                input = input.substring(tagStart2 + tagLength);
            }
        }
        while (input.indexOf("/c") != -1);
        if (input.length() > 0)
        {
            parts.addElement(input);
        }
        // total counts the characters emitted so far, newlines excluded; this gives the range
        // offsets that drawItem compares against row lengths.
        int total = 0;
        for (int i = 0; i < parts.size(); i++)
        {
            String part = (String) parts.elementAt(i);
            int tagStart = part.indexOf("/i");
            if (tagStart == -1)
            {
                buffer.append(part);
                total += part.length() - Screen.countOccurrences(part, "\n");
                continue;
            }
            if (highlights == null)
            {
                highlights = new Vector();
            }
            // tagLength also fits "/i", since both tags are 2 characters. The digits before "/i"
            // are parsed as the color, and anything that is not a decimal int throws
            // NumberFormatException. With the example above, the result is "abcdef" with one range
            // {2, 4, 255}. An empty colored segment adds nothing.
            String data = part.substring(tagStart + tagLength);
            int length = data.length() - Screen.countOccurrences(data, "\n");
            if (length > 0)
            {
                int range[] = new int[3];
                range[0] = total;
                range[1] = total + length;
                range[2] = Integer.parseInt(part.substring(0, tagStart));
                highlights.addElement(range);
                buffer.append(data);
                total += length;
            }
        }
        return buffer.toString();
    }
}
