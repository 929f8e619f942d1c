/*
 * Shows a modal battle forecast over the BattleScreen held in gameRef. It compares attacker and
 * defender energy, damage times shots, critical chance and hit chance for each side's
 * selectedCard. The constructor raises the static active flag and makes the panel the engine's
 * scene. update clears the flag and either returns to gameRef and fires the pending tile event, or
 * goes back to parent. gameRef must be set before the panel is painted or updated.
 */
import javax.microedition.lcdui.Graphics;

public final class TradePanel extends Screen {
  public static BattleScreen gameRef;
  public Screen parent;
  Unit attacker;
  Unit defender;
  Sprite[] rowIcons;
  int iconW;
  int iconH;
  boolean canCounter;
  int panelHeight;
  boolean isSpecialDefender = false;
  int textWidth;
  public static boolean active = false;

  public final void onHide()
  {
    // Restores the command labels from strings 3 and 4 when the panel is hidden.
    engine.setCommands(getString(3), Screen.getString(4));
  }

  public TradePanel(Unit attacker, Unit defender, Screen parent) {
    active = true;
    // Two text lines for the names plus four 13-pixel rows (energy, damage, crit, hit): with a
    // line height of 14 the panel is 80 pixels tall.
    this.panelHeight = (Layout.fontLineHeight * 2 + 13 * 4);
    Sprite sheet = Sprite.create("atc");
    this.iconH = sheet.height;
    // The "atc" sheet is split into three equal columns, one icon for each stat row.
    this.iconW = (sheet.width / 3);
    this.rowIcons = new Sprite[3];
    for (int i = 0; i < 3; i++) {
      this.rowIcons[i] = new Sprite(sheet, i, 0, this.iconW, this.iconH);
    }
    this.attacker = attacker;
    this.defender = defender;
    // A defender whose card kind is 9 gets no value columns; paint draws a label in their place.
    if ((this.defender.selectedCard != null) && (this.defender.selectedCard.getKind() == 9)) {
      this.isSpecialDefender = true;
    }
    // Measured once, so the attacker's energy text stays aligned with the width it had when the
    // panel opened.
    this.textWidth = Layout.textWidth((byte)0, this.attacker.energy + "");
    // Decided once from the defender's card and the attacker's current tile; when false, the
    // defender's rows show "--".
    this.canCounter = this.defender.canAttack(this.defender.selectedCard, this.attacker, this.attacker.tileX, this.attacker.tileY, false);
    this.parent = parent;
    engine.setScene(this);
  }

  public final void paint(Graphics graphics) {
    // The battle scene is painted first, so the panel overlays it.
    gameRef.paint(graphics);
    graphics.setFont(Layout.font);
    int x = (screenWidth - 119) / 2;
    int y = (screenHeight - this.panelHeight) / 2 + 0;
    MenuPanel.paintFrame(graphics, x, y, 119, this.panelHeight, 15, 7237464, 7237464, 0, 5, false);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.drawRect(x, y, 118, this.panelHeight - 1);
    gameRef.cornerSprites.drawFrame(graphics, 0, x, y + 1 - gameRef.cornerSprites.frameHeight, 20);
    gameRef.cornerSprites.drawFrame(graphics, 3, x + 119 - gameRef.cornerSprites.frameWidth, y + this.panelHeight - 1, 20);
    graphics.setColor(16777215);
    graphics.drawString(this.attacker.unitType.name, x + 2, y, 0);
    graphics.setColor(16724736);
    graphics.drawString(this.defender.unitType.name, x + 119, y + this.panelHeight - Layout.fontLineHeight, 24);
    // x becomes the 13-pixel icon column 53 pixels in. Attacker text is right-aligned to its left,
    // and defender text starts at x + 13.
    x += 53;
    y += Layout.fontLineHeight;
    Unit.drawBar(graphics, this.attacker, this.attacker.energy, this.attacker.maxEnergy, x - 24, y + 6 - 3, 0);
    this.attacker.drawInfo(graphics, x - this.textWidth - 24, y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0, this.attacker.energy, -1, false, false, true, false);
    gameRef.background.draw(graphics, x + (13 - gameRef.background.width >> 1), y + 6 - (gameRef.background.height >> 1));
    this.defender.drawInfo(graphics, x + 13, y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0, this.defender.energy, -1, false, true, true, false);
    y += 13;
    // Shots are card value 2 plus the status bonus of kind 30, and the row reads as damage*shots.
    int shots = Unit.getCardValue(this.attacker.selectedCard, 2);
    shots += StatusEffect.sumBonus(this.attacker, this.attacker.selectedCard, (byte) 30);
    String str = Unit.calcDamage(this.attacker, this.attacker.selectedCard, this.defender, false) + "*" + shots;
    Layout.drawText(graphics, str, x - Layout.textWidth((byte)0, str), y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0);
    this.rowIcons[0].draw(graphics, x + (13 - this.iconW >> 1), y + (13 - this.iconH >> 1));
    if (!this.isSpecialDefender) {
      str = "--";
      if (this.canCounter)
      {
        shots = Unit.getCardValue(this.defender.selectedCard, 2);
        shots += StatusEffect.sumBonus(this.defender, this.defender.selectedCard, (byte) 30);
        str = Unit.calcDamage(this.defender, this.defender.selectedCard, this.attacker, false) + "*" + shots;
      }
      Layout.drawText(graphics, str, x + 13, y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0);
    }
    y += 13;
    str = Unit.calcCrit(this.attacker, this.attacker.selectedCard, this.defender) + ".";
    Layout.drawText(graphics, str, x - Layout.textWidth((byte)0, str), y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0);
    this.rowIcons[1].draw(graphics, x + (13 - this.iconW >> 1), y + (13 - this.iconH >> 1));
    if (!this.isSpecialDefender) {
      str = "--";
      if (this.canCounter) {
        str = Unit.calcCrit(this.defender, this.defender.selectedCard, this.attacker) + ".";
      }
      Layout.drawText(graphics, str, x + 13, y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0);
    }
    y += 13;
    str = Unit.calcHit(this.attacker, this.attacker.selectedCard, this.defender) + ".";
    Layout.drawText(graphics, str, x - Layout.textWidth((byte)0, str), y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0);
    this.rowIcons[2].draw(graphics, x + (13 - this.iconW >> 1), y + (13 - this.iconH >> 1));
    if (!this.isSpecialDefender) {
      str = "--";
      if (this.canCounter) {
        str = Unit.calcHit(this.defender, this.defender.selectedCard, this.attacker) + ".";
      }
      Layout.drawText(graphics, str, x + 13, y + 6 - (Layout.fontHeightOf((byte)0) >> 1), 0);
    }
    else {
      graphics.setColor(16724736);
      // This label is positioned relative to the last row rather than to the defender's value
      // column.
      graphics.drawString("防御", x + 13, y - 6 - (Layout.fontLineHeight >> 1) - 1, 0);
    }

    if (engine.scene == this) {
      // The side bars are drawn only while this panel is the engine's current scene.
      gameRef.drawSideBar(graphics, 0, engine.leftAction, screenHeight);

      gameRef.drawSideBar(graphics, 1, engine.rightAction, screenHeight);
    }
  }

  public final void update()
  {
    gameRef.updateBlink();
    // Key 1024 or 16 confirms. The scene switches back before triggerEventAt runs, then the menu
    // and windows are cleared and key state is reset last.
    if ((engine.wasKeyPressed(1024)) || (engine.wasKeyPressed(16))) {
      active = false;
      engine.setScene(gameRef);
      gameRef.triggerEventAt(gameRef.selectedUnit2, gameRef.reachableTiles[gameRef.levelIndex]);
      gameRef.actionPending2 = false;
      gameRef.activeMenu = null;
      gameRef.clearWindows();
      engine.clearKeys();
    } else {
      // Key 2048 backs out. With no parent the flag is cleared but the panel stays the current
      // scene.
      if (engine.wasKeyPressed(2048)) {
        active = false;
        if (this.parent != null)
          engine.setScene(this.parent);
      }
    }
  }
}
