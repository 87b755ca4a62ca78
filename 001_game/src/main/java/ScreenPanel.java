/*
 * Builds one kind of framed UI panel, chosen by type, then animates it, handles its keys and
 * paints it. The panel kinds are a rotating carousel (0), unit stat cards (2, 5), a wrapping unit
 * picker (3), a message (7), a scrolling tile map (8), a text list (10), a popup list (11), an
 * icon row (13), an option switcher (14) and a paged container of child panels (15). The
 * constructor and one of the set/init methods size the box and set type. After that, updateLogic,
 * driven by init, reads keys, advances the fades, pulse and slide, and reports choices through
 * game.onPanelAction. render calls paintContent, which draws only while the dirty flag is set, so
 * every visible change must set dirty. All panels share the static game view, which must be
 * assigned before panels are built.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI panel/screen component with transition animations, scrolling lists, and rendering.
 */
public final class ScreenPanel extends Screen
{

	/** Second color of the background gradient.  */
	public int backColor = 2370117;
	/** Fill color of the panel box.  */
	public int frameColor = 2370117;

	/** Optional icon drawn at the left edge.  */
	public Sprite icon;
	/** Paging of child panels (up to 5 pages).  */
	public int currentPage;
	/**
	 * Highest page index any child starts on; addChild raises it when a child is pushed onto a
	 * later page.
	 */
	public int maxPage;
	/**
	 * Five page heights, created by the first addChild; each is reduced to the top of the first
	 * child that would cross its bottom.
	 */
	public int[] pageHeights;
	/** Carousel item angles.  */
	public short[] angles;


	/**
	 * Shared view that supplies sprites, view sizes and the onPanelAction callback; the
	 * constructors for types 2, 3, 5 and 15 read it.
	 */
	public static BattleView game;

	/**
	 * Child panels of a type 15 container, in the order they were added; created lazily by
	 * addChild.
	 */
	public Vector children;
	/**
	 * Current moves toward target while stage is 0.
	 */
	public int currentY;
	/**
	 * Left edge used when drawing; in stage 0 it steps toward targetX each update until equal.
	 */
	public int currentX;
	/**
	 * Top-left position from setPosition after applying the anchor; type 15 uses a child's targetY
	 * to find which page holds it.
	 */
	public int targetY;
	public int targetX;
	
	
	/**
	 * Outer box size in pixels including shown frame edges, as opposed to width and height, which
	 * paintContent uses for full-screen clips.
	 */
	public int width2;
	public int height2;
	
	/**
	 * Index of the highlighted item in labels, icons or pickerUnits; for types 2 and 5 the
	 * constructor stores the unit's type here instead.
	 */
	public int selected;
	/**
	 * When true, every child of a page container handles keys each update and the up/down child
	 * selection is skipped.
	 */
	public boolean allChildrenActive;
	public Sprite[] icons;
	/**
	 * Line step minus baseline of the bold font; half of it becomes titleY to offset text within a
	 * row.
	 */
	public int contentHeight;
	public int itemCount;
	/**
	 * Frame drawn for the selected item; its frame size bounds the area where the sparkle sprites
	 * are scattered.
	 */
	public Sprite2 cursorSprite;
	/**
	 * Pixel pitch between list rows or picker columns, and the distance one scroll step moves.
	 */
	public int lineSpacing;
	
	/**
	 * Bits 1, 2, 4 and 8 hide the top, bottom, left and right frame edges; each shown horizontal
	 * edge takes 5 pixels and each shown vertical edge 8 from the content area, and 15 hides them
	 * all.
	 */
	public int flags;

	/**
	 * Only children with this set can be chosen by nextReadyChild; setMenuItems and the type 3
	 * constructor set it.
	 */
	public boolean ready;

	/** Nested text panel created by createSubPanel.  */
	public ScreenPanel subPanel;
	/**
	 * Carousel ellipse radii from setCarousel; the box width is twice radiusY.
	 */
	public int radiusX;
	public int radiusY;
	/**
	 * 360 divided by the item count; each carousel step rotates by this many degrees, and halfStep
	 * is half of it.
	 */
	public int angleStep;
	public int halfStep;
	/**
	 * Wrapped back by adding 360 only when a step drops it below zero.
	 */
	public int currentAngle;
	/** Index of the selected child panel.  */
	public int selectedIndex = -1;

	/** Remaining carousel rotation.  */
	public int rotationVelocity;

	/** Countdown before switching to the linked screen; -1 disables it.  */
	public int timer = -1;
	
	/**
	 * Spare space before the first row in text lists; in the unit picker it is the horizontal
	 * offset that centres the columns.
	 */
	public int marginTop;

	/**
	 * Pixel offset of a scroll in progress: positive after moving down a row, negative after
	 * moving up, and eased back to 0 by updateLogic.
	 */
	public int scrollOffset;
	/** Units shown by the unit picker.  */
	public GameUnit[] pickerUnits;

	/**
	 * Number of rows or picker columns shown at once.
	 */
	public int visibleCount;

	/** Blink offset of the scroll arrows (0 or 2).  */
	public int pulseState;

	/**
	 * Counts updates up to animSpeed before pulseState toggles.
	 */
	public int frameCounter;
	/**
	 * Map size in tiles, the inner and outer lengths of tileMap respectively.
	 */
	public int mapRows;

	/**
	 * Vertical offset added to each text line's y.
	 */
	public int titleY;
	/**
	 * 1 on screens up to 143 pixels high and 2 on taller ones; it scales the small gaps in the
	 * stat card and picker layouts.
	 */
	public static final int densityScale;
	static  {
		// Requires GameCanvas.screenHeight to be set before this class is first loaded, since the
		// value is fixed from then on.
		densityScale = GameCanvas.screenHeight <= 143 ? 1 : 2;
	}
	/**
	 * The static block above has already run, so this is 3 when densityScale is 1 and 5 when it
	 * is 2.
	 */
	public static final int padding = 1 + 2 * densityScale;
	/**
	 * Title lines drawn centred above a separator in text panels; null when no title was given.
	 */
	public String[] wrappedLines;
	/**
	 * Index of the first visible row or picker column.
	 */
	public int firstIndex;
	/**
	 * Space reserved at the left of a text panel; showMessage uses it for a portrait.
	 */
	public int leftMargin;
	/**
	 * Size of one icon slot, taken from the small or large frame width.
	 */
	public int itemHeight;
	/**
	 * Three sparkle sprites that animate over the selected item in the carousel and the unit
	 * picker.
	 */
	public Sprite2[] sprites;
	/**
	 * Fade amount out of 5 used to blend the frame, text and title colors; update sets it to 4 and
	 * updateLogic counts it back to 0, or up for a type 10 panel whose timer is within 250.
	 */
	public int blinkTimer;
	/**
	 * Counts stage 0 steps for the icon row, which snaps to its target on the second step.
	 */
	public int slideTicks;
	public Font font = GameCanvas.boldFont;
	public int mapCols;
	/**
	 * Default color for list text, separators and the scroll track.
	 */
	public int textColor = 13553358;
	/**
	 * Index 0 is the left soft key, which confirms; index 1 is the right soft key, which switches
	 * to linkedScreen and reports code 1. Both are drawn and read only in stage 2.
	 */
	public boolean[] softKeys = {false, false};
	/**
	 * Screen shown when the right soft key is pressed or when a running timer reaches 0.
	 */
	public Screen linkedScreen;

	/**
	 * paintContent does nothing unless this is set, and clears it before drawing.
	 */
	public boolean dirty = false;
	/**
	 * Asks for the background to be repainted on the next paint while this panel is the current
	 * screen.
	 */
	public boolean redrawAll = false;

	/**
	 * Index into game.portraits for message panels; -1 draws no portrait.
	 */
	public byte imageIndex = -1;

	/**
	 * Set by initText when there are more labels than visible rows; it reserves width for the
	 * scroll arrows and track.
	 */
	public boolean scrollable = false;


	/** Whether pending keys are cleared when the panel finishes opening.  */
	public boolean clearKeysOnOpen = true;

	/** Screen stage: 0=sliding in / 1=closing / 2=active / 3=closed.  */
	public byte stage = 2;

	/** Item labels or wrapped text lines.  */
	public String[] labels;

	/**
	 * When 0 or more, popup rows are drawn left-anchored at this x rather than centred; setPopup
	 * sets it only for align 4.
	 */
	public int textAnchor = -1;

	/** Animation frame interval.  */
	public short animSpeed = 3;
	/** Whether the scroll arrows blink.  */
	public boolean animating = true;
	/** Panel kind.  */
	public byte type;

	/**
	 * Per-item pictures for the carousel, shown below it while the menu animation plays action 2.
	 */
	Image[] images;
	/**
	 * Loaded on the first paint that has showLogo set, and kept afterwards.
	 */
	Image logoImage;
	/**
	 * Replaces the framed box with a black fill and the centred logo image.
	 */
	public boolean showLogo;


	/** Creates a panel of the given kind; flags select which frame edges are hidden.  */
	public ScreenPanel(final byte type, final int flags) {
		// Setting type here selects which layout the constructor fills in; set methods called
		// later may change type again.
		this.type = type;
		this.flags = flags;
		// A page container spans the view height below the page header; totalHeight seeds
		// pageHeights in addChild.
		if (type == 15) {
			this.totalHeight = game.viewHeight - game.pageHeader.frameHeight;
			this.animating = true;
		}
		else if (type != 0 && type != 11) {
			// Type 3 is the unit picker, a wrapping horizontal strip of the current side's units.
			if (type == 3) {
				this.cursorSprite = game.largeFrame;
				this.initSprites();
				this.animating = false;
				this.ready = true;
				this.contentHeight = GameCanvas.boldLineStep - GameCanvas.boldBaseline;
				this.width2 = game.viewWidth;
				this.height2 = 80;
				// The box gets 5 more pixels when its bottom edge is shown.
				if ((flags & 0x2) == 0x0) {
					this.height2 = 80 + 5;
				}
				this.itemCount = (this.pickerUnits = GameUnit.collectUnits(game.currentSide)).length;
				// Room between the two side arrows, reduced by 8 for each shown vertical edge.
				int innerWidth = this.width2 - game.sideArrows.frameWidth * 2;
				if ((flags & 0x4) == 0x0) {
					innerWidth -= 8;
				}
				if ((flags & 0x8) == 0x0) {
					innerWidth -= 8;
				}
				// Columns that fit at the large frame width plus 33, capped at the unit count.
				// Example: innerWidth 200 and frame width 27 give 200 / 60 = 3 columns.
				this.visibleCount = innerWidth / (game.largeFrame.frameWidth + 33);
				if (this.visibleCount > this.itemCount) {
					this.visibleCount = this.itemCount;
				}
				// Each column gets an equal share, and half of the integer-division remainder
				// becomes the left offset. Example: 200 / 3 = 66 per column and (200 - 198) / 2 =
				// 1.
				this.lineSpacing = innerWidth / this.visibleCount;
				this.marginTop = (innerWidth - this.lineSpacing * this.visibleCount) / 2;
				this.stage = 2;
			}
			else if (type != 2 && type != 5) {
				// A type 8 map panel pulses its arrows more slowly and confirms with the left soft
				// key.
				if (type == 8) {
					this.animSpeed = 8;
					this.softKeys[0] = true;
				}
			}
			else {
				// Stat cards span the view width; their height is a fixed sum of gaps, a 40-pixel
				// offset, padding and two small-frame slot rows.
				this.animating = false;
				this.height2 = densityScale + 5 + 40 + padding + game.smallFrame.frameHeight * 2 + densityScale + densityScale + 1;
				// Type 5 adds room for the experience row and describes the unit under the map
				// cursor.
				if (type == 5) {
					this.height2 += padding + GameCanvas.boldBaseline;
					this.selectedItem = game.unitAt(game.cursorX, game.cursorY, (byte) 0);
					this.selected = this.selectedItem.type;
				}
				this.width2 = game.viewWidth;
			}
		}
		else {
			// Types 0 and 11 show both soft keys.
			this.softKeys[0] = true;
			this.softKeys[1] = true;
		}
		// Ensures the first render draws.
		this.dirty = true;
	}
	
	/**
	 * Fills a box without its four corner pixels by overlapping a rectangle that is 2 pixels
	 * shorter with one that is 2 pixels narrower; boxes 2 pixels high or less are filled plainly.
	 */
	private static void fillRoundRect(final Graphics graphics, final int x, final int y, final int w, final int h) {
		if (h <= 2) {
			graphics.fillRect(x, y, w, h);
		}
		else {
			graphics.fillRect(x, y + 1, w, h - 2);
			graphics.fillRect(x + 1, y, w - 2, h);
		}
	}

	/**
	 * Frames a box in the default panel color with no gradient, because the top and bottom colors
	 * are equal.
	 */
	public static void drawBorderBox(final Graphics graphics, final int x, final int y, final int w, final int h, final int flags) {
		drawFramedBox(graphics, x, y, w, h, flags, 2370117, 2370117, 0, 0);
	}
	/**
	 * Fills a box, optionally with a gradient, and frames the edges whose bits are clear in flags
	 * (1=top, 2=bottom, 4=left, 8=right).
	 */
	@SuppressWarnings("fallthrough")
	public static void drawFramedBox(final Graphics graphics, final int x, final int y, final int w, final int h, final int flags, final int topColor, final int botColor, final int tickTimer, final int tickDelta) {
		// The clip is narrowed to the box and left narrowed, so callers reset it afterwards, as
		// paintContent does.
		final Sprite2 sprite = game.frameSprite;
		graphics.clipRect(x, y, w, h);
		graphics.setColor(topColor);
		graphics.fillRect(x, y, w, h);
		if (botColor != topColor) {
			// The gradient covers a quarter of the height in 1-pixel rows starting 5 pixels down;
			// row i is blended between botColor and topColor by i out of that count, then toward
			// topColor by tickTimer out of tickDelta. Example: h 40 gives 10 rows from y+5 to
			// y+14.
			int waveY = y + 5;
			for (int gradientSteps = h / 4, i = 0; i < gradientSteps; ++i, ++waveY) {
				final int gradientColor = BattleView.blendColor(botColor, topColor, i, gradientSteps);
				graphics.setColor(BattleView.blendColor(gradientColor, topColor, tickTimer, tickDelta));
				graphics.fillRect(x, waveY, w, 1);
			}
		}

		// With flags 15 every edge is hidden and only the fill is drawn.
		if (flags != 15) {
			final int drawLeft = (flags & 0x4) != 0x0 ? 0 : 1;
			final int drawRight = (flags & 0x8) != 0x0 ? 0 : 1;
			final int drawTop = (flags & 0x1) != 0x0 ? 0 : 1;
			final int drawBottom = (flags & 0x2) != 0x0 ? 0 : 1;
			// Edge tile count is the number of whole tiles minus the two corners, plus one for a
			// partial tile and one for each hidden side whose corner slot becomes plain edge.
			// Example: w 50 with 8-pixel tiles gives 6 - 2 + 1 = 5 top tiles starting at x+8.
			int cols = w / sprite.frameWidth - 2;
			if (w % sprite.frameWidth != 0) {
				++cols;
			}
			if (drawLeft == 0) {
				++cols;
			}
			if (drawRight == 0) {
				++cols;
			}
			int rows = h / sprite.frameHeight - 2;
			if (h % sprite.frameHeight != 0) {
				++rows;
			}
			if (drawTop == 0) {
				++rows;
			}
			if (drawBottom == 0) {
				++rows;
			}
			// Edge runs start after the corner when that side's edge is shown.
			int segX = (drawLeft != 0) ? (x + sprite.frameWidth) : x;
			int segY = (drawTop != 0) ? (y + sprite.frameHeight) : y;
			final int rightX = x + w - sprite.frameWidth;
			final int bottomY = y + h - sprite.frameHeight;
			for (int col = 0; col < cols; ++col) {
				if (drawTop != 0) {
					sprite.drawFrame(graphics, 1, segX, y, 0);
				}
				if (drawBottom != 0) {
					sprite.drawFrame(graphics, 6, segX, bottomY, 0);
				}
				segX += sprite.frameWidth;
			}
            // segX is reused as the right edge x for the vertical run and for the bottom-right
            // corner.
            segX = rightX;
			for (int row = 0; row < rows; ++row) {
				if (drawLeft != 0) {
					sprite.drawFrame(graphics, 3, x , segY, 0);
				}
				if (drawRight != 0) {
					sprite.drawFrame(graphics, 4, segX, segY, 0);
				}
				segY += sprite.frameHeight;
			}
			// Corners are drawn last, so they cover edge tiles that ran past rightX or bottomY.
			if (drawLeft != 0 && drawTop != 0) {
				sprite.drawFrame(graphics, 0, x, y, 0);
			}
			if (drawRight != 0 && drawTop != 0) {
				sprite.drawFrame(graphics, 2, rightX, y, 0);
			}
			if (drawLeft != 0 && drawBottom != 0) {
				sprite.drawFrame(graphics, 5, x, bottomY, 0);
			}
			if (drawRight != 0 && drawBottom != 0) {
				sprite.drawFrame(graphics, 7, segX, bottomY, 0);
			}
		}
	}
	/**
	 * Draws this panel at its position plus the given offset; highlight fills the content area,
	 * which a page container uses to mark its selected child.
	 */
	private void paintContent(final Graphics graphics, final int offsetX, final int offsetY, final boolean highlight) {
		
		// Closed panels and unchanged panels draw nothing; the flag is cleared before drawing
		// starts.
		if (this.stage == 3 || !this.dirty) return;
		
		this.dirty = false;
		// The background is repainted on a requested full redraw of the current screen, and on
		// every paint for type 0.
		if ((canvas.currentScreen == this && this.redrawAll) || this.type == 0) {
			game.paintBackground(graphics);
		}
		
		this.redrawAll = false;
		graphics.setClip(0, 0, this.width, this.height);
		// The sub panel is drawn first, so this panel's box paints over it where they overlap.
		if (this.subPanel != null) this.subPanel.render(graphics);
		
		// A parent passes its page shift in offsetY.
		int bx = this.currentX + offsetX;
		int by = this.currentY + offsetY;
		// Types 0 and 13 and the logo view draw no framed box.
		if ( this.type != 0 && this.type != 13&&!showLogo) {
			drawFramedBox(graphics, bx, by, this.width2, this.height2, this.flags, frameColor, backColor, this.blinkTimer, 5);
			graphics.setClip(0, 0, this.width, this.height);
		}
		if(showLogo){
			if (logoImage == null) {
				try {
					logoImage = Image.createImage("/logo/last.png");
				} catch (Exception e) {
				}
			}
			graphics.setColor(0x000000);
			// The black fill covers a fixed 360 by 640 area from the origin.
			graphics.fillRect(0,0,360,640);
			graphics.drawImage(logoImage, this.width/2, this.height/2, Graphics.VCENTER | Graphics.HCENTER);
		}
		// maxExtent and realExtent become the content size inside the shown edges, and bx, by move
		// to the content origin. Example: flags 0 and a 100 by 60 box give 84 by 50 content
		// starting 8 right and 5 down.
		int maxExtent = this.width2;
		int realExtent = this.height2;
		if ((this.flags & 0x1) == 0x0) {
			realExtent -= 5;
			by += 5;
		}
		if ((this.flags & 0x2) == 0x0) {
			realExtent -= 5;
		}

		if ((this.flags & 0x4) == 0x0) {
			bx += 8;
			maxExtent -= 8;
		}
		if ((this.flags & 0x8) == 0x0) {
			maxExtent -= 8;
		}
		// All content below is drawn relative to the content origin until the translate back near
		// the end.
		graphics.translate(bx, by);
		graphics.setFont(this.font);
		
		//-----------------------------------和面板内容元素相关的绘制-------------------------------------
		
		
		if (this.icon != null && (this.labels == null || this.font.stringWidth(this.labels[0]) < maxExtent - this.icon.getWidth() * 2)) {
			this.icon.drawAnchored(graphics, 0, realExtent / 2, 6);
		}

		if (highlight) {
			graphics.setColor(5594742);
			fillRoundRect(graphics, 0, 0, maxExtent, realExtent);
		}

		switch (this.type) {
            case 15: {
                // Summing the page heights up to currentPage leaves oldPageTop at the current
                // page's top and pageBottom at its bottom, in child coordinates. Example: heights
                // 100 and 90 with currentPage 1 give top 100 and bottom 190.
                int pageBottom = this.pageHeights[0];
                int oldPageTop = 0;
                for (int page = 1; page <= this.currentPage; ++page) {
                    final int previousBottom = pageBottom;
                    pageBottom += this.pageHeights[page];
                    oldPageTop = previousBottom;
                }
                // Later pages shift children up by the page top, then down by the header strip
                // kept for the up arrow.
                int translateY = (this.currentPage > 0) ? (-oldPageTop + game.pageHeader.frameHeight) : 0;
                for (int i = 0; i < this.children.size(); ++i) {
                    final ScreenPanel child = (ScreenPanel)this.children.elementAt(i);
                    // Only children whose top lies on the current page are drawn.
                    if (child.targetY >= oldPageTop && child.targetY < pageBottom) {
                        // The page repaints its box each paint, so each child it shows repaints too.
                        child.dirty = true;
                        child.paintContent(graphics, 0, translateY, i == this.selectedIndex);
                    }
                }
                // The clip is widened to the whole view so the arrows and cover strips can reach
                // outside the box.
                graphics.setClip(0, 0, game.viewWidth, game.viewHeight);
                // The header strip is filled over any child content and gets an up arrow that bobs
                // with pulseState.
                if (this.currentPage > 0) {
                    graphics.setColor(2370117);
                    graphics.fillRect(0, 0, this.width, game.pageHeader.frameHeight);
                    game.upDownArrows.drawFrame(graphics, 0, game.viewWidth / 2, -this.pulseState, 17);
                }
                // Everything below the current page's content is filled, and a down arrow bobs at
                // the bottom of the view.
                if (this.currentPage < this.maxPage) {
                    graphics.setColor(2370117);
                    int screenY = this.pageHeights[this.currentPage];
                    if (this.currentPage > 0) {
                        screenY += game.pageHeader.frameHeight;
                    }
                    graphics.fillRect(0, screenY, this.width, game.viewHeight - screenY);
                    game.upDownArrows.drawFrame(graphics, 1, game.viewWidth / 2, game.viewHeight + this.pulseState, 33);
                }
            }
            break;
            case 13: {
                final int lineStep = GameCanvas.boldLineStep;
                // The title band is centred vertically in the icon row, and its color follows
                // blinkTimer.
                int mt = (this.height2 - lineStep) / 2;

                graphics.setColor(BattleView.blendColor(1645370, 16777215, this.blinkTimer, 5));
                fillRoundRect(graphics, 0, mt, this.width2, lineStep);
                graphics.setFont(GameCanvas.boldFont);
                graphics.setColor(16777215);
                GameCanvas.drawText(graphics, this.labels[this.selected], 16, mt + this.titleY, 20);

                // Icons are placed from the right edge leftward, one lineSpacing apart, each in a
                // small frame; frame 1 marks the selected one.
                int tx = this.width2 - this.lineSpacing;
                for (int i = this.itemCount - 1; i >= 0; --i) {
                    final int frame = ((i == this.selected) ? 1 : 0);
                    game.smallFrame.drawFrame(graphics, frame, tx, 0, 20);

                    this.icons[i].drawAnchored(graphics, game.smallFrame.frameWidth / 2 + tx, this.height2 / 2, 3);
                    tx -= this.lineSpacing;
                }
            }
            break;
            case 8: {
                // Map view: the tile window is drawn 4 pixels in from the panel box.
                BattleView.fillPanel(graphics, 0, 0, this.width2, this.height2);
                final int tileW = game.tiles[0].getWidth();
                final int tileH = game.tiles[0].getHeight();
                // Only viewRows by viewCols tiles starting at mapRow, mapCol are drawn.
                final int rowEnd = this.mapRow + this.viewRows;
                final int colEnd = this.mapCol + this.viewCols;
                for (int drawY = 4, row = this.mapRow; row < rowEnd; ++row, drawY += tileH) {
                    for (int drawX = 4, col = this.mapCol; col < colEnd; ++col, drawX += tileW) {
                        // tileMap is indexed across first, so col walks right and row walks down.
                        int frame = game.tileFrames[this.tileMap[col][row]];
                        // animated tiles come in pairs after the first animated tile
                        if (this.tileMap[col][row] >= game.firstAnimatedTile) {
                            // The frame adds an even offset for each pair of tile values above
                            // firstAnimatedTile. Example: with firstAnimatedTile 20, tiles 20 and
                            // 21 add 0 and tiles 22 and 23 add 2.
                            frame += (this.tileMap[col][row] - game.firstAnimatedTile) / 2 * 2;
                        }
                        game.tiles[frame].draw(graphics, drawX, drawY);
                    }
                }
                // Markers come from game.units and are shown only while pulseState is 0 and a
                // unitList is set; each is drawn only inside the window, at an offset that puts
                // mapCol, mapRow at the 4-pixel margin.
                if (this.unitList != null && this.pulseState == 0) {
                    final int originX = -this.mapCol * tileW + 4;
                    final int originY = -this.mapRow * tileH + 4;
                    for (int size = game.units.size(), i = 0; i < size; ++i) {
                        final GameUnit unit = (GameUnit)game.units.elementAt(i);
                        if (unit.cellX >= this.mapCol && unit.cellX < colEnd && unit.cellY >= this.mapRow && unit.cellY < rowEnd) {
                            game.unitMarkers.drawFrame(graphics, game.sideMarkerFrames[unit.side] - 1, unit.cellX * tileW + originX, unit.cellY * tileH + originY, 0);
                        }
                    }
                }
                // Each scroll arrow appears only on a side where more map lies outside the window,
                // and it blinks with pulseState.
                if (this.pulseState == 0) {
                    if (this.mapRow > 0) {
                        game.upDownArrows.drawFrame(graphics, 0, maxExtent / 2, 0, 17);
                    }
                    if (this.mapRow + this.viewRows < this.mapRows) {
                        game.upDownArrows.drawFrame(graphics, 1, maxExtent / 2, realExtent, 33);
                    }
                    if (this.mapCol > 0) {
                        game.sideArrows.drawFrame(graphics, 0, 0, realExtent / 2, 6);
                    }
                    if (this.mapCol + this.viewCols < this.mapCols) {
                        game.sideArrows.drawFrame(graphics, 1, maxExtent, realExtent / 2, 10);
                    }
                }
            }
            break;
            case 14: {
                graphics.setFont(GameCanvas.boldFont);
                // The current option is centred between two side arrows; left and right keys in
                // updateLogic cycle it.
                graphics.setColor(BattleView.blendColor(16777215, 1645370, this.blinkTimer, 5));
                final int midY = realExtent / 2;
                GameCanvas.drawText(graphics, this.labels[this.selected], maxExtent / 2, (realExtent - GameCanvas.boldBaseline) / 2, 17);
                game.sideArrows.drawFrame(graphics, 0, 0, midY, 6);
                game.sideArrows.drawFrame(graphics, 1, maxExtent, midY, 10);
            }
            break;
            case 10:
            case 7:
            case 11: {
                graphics.setFont(GameCanvas.boldFont);
                // The portrait is drawn with its bottom-left corner at realExtent, 8 pixels into
                // the left edge area.
                if (this.imageIndex != -1) {
                    graphics.drawImage(game.portraits[this.imageIndex], -8, realExtent, 36);
                }
                // The text area excludes leftMargin, and the first clip leaves off 10 pixels at
                // the bottom.
                final int w = maxExtent - this.leftMargin;
                graphics.setClip(0, 0, w, this.height2-10);
                int headerHeight = 0;
                int mt = 0;
                if (this.wrappedLines != null) {
                    // The title lines fade with blinkTimer toward the frame color; the line under
                    // them marks headerHeight, where the list clip begins.
                    graphics.setColor(BattleView.blendColor(16777215, this.frameColor, this.blinkTimer, 5));
                    for (int wrappedLineCount = this.wrappedLines.length, i = 0; i < wrappedLineCount; ++i, mt += this.lineSpacing) {
                        GameCanvas.drawText(graphics, this.wrappedLines[i], this.leftMargin + w / 2, this.titleY + mt, 17);
                    }
                    graphics.setColor(10463131);
                    graphics.drawLine(0, mt, w - 1, mt);
                    headerHeight = mt;
                }
                // y is the top of the list area; rows above it are faded.
                int y = mt + this.marginTop;
                graphics.setColor(this.textColor);
                
                int first = this.firstIndex;
                int limit = first + this.visibleCount;
                // During a scroll one extra row is drawn: the row leaving at the top when
                // scrollOffset is positive, or the row leaving at the bottom when it is negative.
                if (this.scrollOffset > 0) {
                    --first;
                    mt -= this.lineSpacing;
                } else if (this.scrollOffset < 0) {
                    ++limit;
                }
                
                mt += this.scrollOffset + this.marginTop;
                graphics.setClip(this.leftMargin, headerHeight, w, realExtent - headerHeight);
                int w2 = w;
                if (this.scrollable) {
                    w2 = w - game.upDownArrows.frameWidth;
                }
                final int textX = this.leftMargin + w2 / 2;
                for (int i = first; i < limit; ++i, mt += this.lineSpacing) {
                    // fade lines that are partly outside the list area
                    int clipBottom = 0;
                    // clipBottom is how many pixels of the row lie outside the list area, and the
                    // row is blended toward the frame color by that share. Example: with
                    // lineSpacing 16, a row 8 pixels outside is blended 8 of 16.
                    if (mt < y) {
                        clipBottom = y - mt;
                    }
                    else if (mt + this.lineSpacing > realExtent - this.marginTop) {
                        clipBottom = mt + this.lineSpacing - realExtent + this.marginTop;
                    }
                    int textColor;
                    int borderColor;
                    // In a popup, the selected row gets a highlight bar and white text.
                    if (this.type == 11 && i == this.selected) {
                        graphics.setColor(5594742);
                        fillRoundRect(graphics, 0, mt, w2, this.lineSpacing);
                        borderColor = this.frameColor;
                        textColor = BattleView.blendColor(borderColor, 16777215, this.lineSpacing - clipBottom, this.lineSpacing);
                    }
                    else {
                        borderColor = this.frameColor;
                        textColor = BattleView.blendColor(borderColor, this.textColor, this.lineSpacing - clipBottom, this.lineSpacing);
                    }
                    // Finally the text color is blended toward the frame color by blinkTimer out
                    // of 5.
                    graphics.setColor(BattleView.blendColor(textColor, this.frameColor, this.blinkTimer, 5));
                    if (this.textAnchor >= 0) {
                        GameCanvas.drawText(graphics, this.labels[i], this.textAnchor, this.titleY + mt, 20);
                    }
                    else {
                        GameCanvas.drawText(graphics, this.labels[i], textX, this.titleY + mt, 17);
                    }
                }
                // The track sits between the arrows; the thumb height is the visible share of the
                // track and its top is the firstIndex share. Example: a 40-pixel track (38 inner)
                // with 10 items, 4 visible and firstIndex 3 gives a 15-pixel thumb starting 13
                // below pos.
                if (this.scrollable) {
                    final int pos = game.upDownArrows.frameHeight;
                    final int arrowWidth = game.upDownArrows.frameWidth;
                    final int barWidth = game.upDownArrows.frameWidth / 2;
                    final int barHeight = realExtent - pos * 2 - 2;
                    final int x = w - (arrowWidth + barWidth) / 2;
                    if (barHeight > 2) {
                        graphics.setColor(this.textColor);
                        fillRoundRect(graphics, x, pos + 1, barWidth, barHeight);
                        final int barRealHeight = barHeight - 2;
                        int thumb = this.visibleCount * barRealHeight / this.itemCount;
                        if (thumb < 1) {
                            thumb = 1;
                        }
                        graphics.setColor(2370117);
                        fillRoundRect(graphics, x + 1, pos + barRealHeight * this.firstIndex / this.itemCount + 2, barWidth - 2, thumb);
                        game.upDownArrows.drawFrame(graphics, 0, w - arrowWidth, 0, 20);
                        game.upDownArrows.drawFrame(graphics, 1, w - arrowWidth, realExtent, 36);
                    }
                    else {
                        // Without room for a track, an arrow shows only when more rows lie above
                        // or below.
                        if (this.firstIndex > 0) {
                            game.upDownArrows.drawFrame(graphics, 0, w - arrowWidth, 0, 20);
                        }
                        if (this.firstIndex + this.visibleCount < this.itemCount) {
                            game.upDownArrows.drawFrame(graphics, 1, w - arrowWidth, realExtent, 36);
                        }
                    }
                }
                // A message panel draws a down arrow at its bottom right, 5 pixels lower when the
                // bottom edge is shown.
                if (this.type == 7) {
                    graphics.setClip(0, 0, this.width, this.height);
                    mt = realExtent;
                    if ((this.flags & 0x2) == 0x0) {
                        mt += 5;
                    }
                    game.upDownArrows.drawFrame(graphics, 1, w + this.leftMargin, mt, 40);
                    break;
                }
                break;
            }
            case 0: {
                // The menu animation is drawn in screen coordinates, hence -bx and -by, and
                // advances one step per paint; once finished it is set to action 2.
                if (BattleView.menuAnimation != null) {
                    BattleView.menuAnimation.draw(graphics, -bx, -by);
                    BattleView.menuAnimation.update();

                    if (BattleView.menuAnimation.finished) {
                        System.out.println("istrue!!!!!!!!!!!!");
                        BattleView.menuAnimation.setAnimation(2, true);
                    }
                }
                // The selected item's picture is drawn near the bottom centre only while the
                // animation is on action 2.
                if (this.images != null) {
                    if (BattleView.menuAnimation.getAction() == 2) {
                        graphics.drawImage(this.images[this.selected], -bx + GameCanvas.screenWidth / 2, -by + GameCanvas.screenHeight - 50, 3);
                    }
                }
                // footerFrame advances once per paint and wraps to 0 after the last entry in
                // footerFrames.
                ++game.footerFrame;
                if (game.footerFrame > BattleView.footerFrames.length - 1) {
                    game.footerFrame = 0;
                }
                if (BattleView.footerFrames[game.footerFrame] != null) {
                    graphics.drawImage(BattleView.footerFrames[game.footerFrame], -bx, -by + GameCanvas.screenHeight + 12, 36);
                }
                if (BattleView.titleImage != null) {
                    graphics.drawImage(BattleView.titleImage, -bx + GameCanvas.screenWidth / 2, -by, 17);
                }
                break;
            }
            case 2: 
            case 5: {
                // Stat card: a name row with the price or health figure at the right, a separator,
                // an optional experience row, then the stat cells and a closing line.
                graphics.setClip(0, 0, maxExtent, realExtent);
                final int gap = densityScale;
                final int frameWidth = GameCanvas.spriteSets[0].frameWidth;
                int top;
                // Type 2 leaves 40 pixels above the name row; type 5 starts right at the gap.
                if (this.type == 2) {
                    top = gap + 40;
                }
                else {
                    top = gap;
                }
                final int nameY = top + this.selectedItem.frameHeight / 2;
                graphics.setFont(GameCanvas.boldFont);
                graphics.setColor(this.textColor);

                // The name starts after the unit frame width plus two gaps, centred on the row.
                GameCanvas.drawText(graphics, this.selectedItem.label, this.selectedItem.frameWidth + gap + gap, nameY - GameCanvas.boldBaseline / 2, 68);
                String text;
                if (this.type == 2) {
                    text = "" + this.selectedItem.cost;
                    // The cost icon sits just left of the cost text, whose width is measured with
                    // text style 1.
                    game.costIcons.drawFrame(graphics, 1, maxExtent - gap - GameCanvas.textWidth((byte)1, text), nameY, 40);
                }
                else {
                    text = "" + this.selectedItem.hpPercent;
                }
                final int right = maxExtent - gap;
                GameCanvas.drawAligned(graphics, text, right, nameY, 1, 40);
                this.contentHeight = GameCanvas.boldLineStep - GameCanvas.boldBaseline;
                int lineY = top + (this.selectedItem.frameHeight + gap);
                graphics.setColor(this.textColor);
                final int lineEnd = right - gap;
                graphics.drawLine(gap, lineY, lineEnd, lineY);
                int textY = lineY + (gap + 1);
                if (this.type == 5) {
                    // experience bar with rank
                    final int barHeight = GameCanvas.boldBaseline;
                    final int barMidY = textY + barHeight / 2;

                    // The bar starts after the caption's width plus two gaps and stops before the
                    // rank icon and its number.
                    GameCanvas.drawText(graphics, getPlainText(97), gap, textY, 20);
                    final int barX = GameCanvas.boldFont.stringWidth(getPlainText(97)) + gap + gap;
                    final int barWidth = maxExtent - barX - gap - game.statIcons.frameWidth - frameWidth - gap;
                    graphics.setColor(this.textColor);
                    fillRoundRect(graphics, barX, textY, barWidth, barHeight);
                    graphics.setColor(2370117);
                    // The filled part is the share experience over experienceToLevel, at least 1
                    // pixel. Example: a 60-pixel bar with 30 of 120 gives 15.
                    final int filled = barWidth * this.selectedItem.experience / this.selectedItem.experienceToLevel();
                    graphics.fillRect(barX + 1, textY + 1, filled <= 0 ? 1 : filled, barHeight - 2);
                    final int rankX = right - frameWidth;
                    game.statIcons.drawFrame(graphics, 2, rankX, barMidY, 10);
                    GameCanvas.drawAligned(graphics, "" + this.selectedItem.rank, rankX, barMidY, 0, 6);
                    lineY = textY + (barHeight + gap);
                    graphics.setColor(this.textColor);
                    graphics.drawLine(gap, lineY, lineEnd, lineY);
                    textY = lineY + (gap + 1);
                }
                // There are two cells per row, each half the width after three gaps. Only row 0
                // col 0, row 0 col 1 and row 1 col 0 are drawn, so stat = row * 2 + col is 0, 1 or
                // 2, and stat 2 shows the type's movePoints.
                final int cellWidth = (maxExtent - gap * 3) / 2;
                final int statHeight = game.statIcons.frameHeight;
                final int slotHeight = game.smallFrame.frameHeight;
                final int halfSlot = slotHeight / 2;
                // three stat cells: attack, defense (top row) and range (bottom row)
                for (int row = 0; row < 2; ++row) {
                    final int midY = textY + halfSlot;
                    final int statY = midY - statHeight / 2;
                    int cellX = gap;
                    for (int col = 0; col < 2; ++col) {
                        if (row == 0 || col == 0) {
                            final int statX = cellX + halfSlot;
                            fillRoundRect(graphics, statX, statY, cellWidth - halfSlot, statHeight);
                            game.smallFrame.draw(graphics, cellX, textY);
                            final int stat = row * 2 + col;
                            if (stat == 0 || stat == 1) {
                                game.statIcons.drawFrame(graphics, stat, statX, midY, 3);
                            }
                            // Only type 5 adds a bonus, from getDamageAgainst(null) for stat 0 and
                            // getTerrainDefense(null) for stat 1; its sign picks an up or down
                            // trend arrow.
                            int bonus;
                            if (stat == 0) {
                                if (this.type == 5) {
                                    bonus = this.selectedItem.getDamageAgainst(null);
                                }
                                else {
                                    bonus = 0;
                                }
                                text = (this.selectedItem.minAttack + bonus) + "-" + (this.selectedItem.maxAttack + bonus);
                            }
                            else if (stat != 1) {
                                if (stat == 2) {
                                    game.icons[5].drawCurrent(graphics, statX, midY, 3);
                                    text = "" + GameUnit.movePoints[this.selectedItem.type];
                                }
                                bonus = 0;
                            }
                            else {
                                if (this.type == 5) {
                                    bonus = this.selectedItem.getTerrainDefense(null);
                                }
                                else {
                                    bonus = 0;
                                }
                                text = "" + (this.selectedItem.defense + bonus);
                            }
                            GameCanvas.drawAligned(graphics, text, cellX + slotHeight + 1, midY, 0, 6);
                            if (bonus > 0) {
                                game.trendArrows.drawFrame(graphics, 1, statX + cellWidth - halfSlot - 1, midY, 10);
                            }
                            else if (bonus < 0) {
                                game.trendArrows.drawFrame(graphics, 2, statX + cellWidth - halfSlot - 1, midY, 10);
                            }
                            // The next cell starts one densityScale gap after this one.
                            cellX += densityScale + cellWidth;
                        }
                    }
                    textY += slotHeight;
                }
                final int bottomY = textY + densityScale;
                graphics.setColor(this.textColor);
                graphics.drawLine(gap, bottomY, lineEnd, bottomY);
                break;
            }
            case 3: {
                graphics.setClip(0, 0, maxExtent, realExtent);
                graphics.setColor(11515819);
                // A line across the top of the strip, inset by densityScale.
                graphics.drawLine(densityScale, densityScale, maxExtent - densityScale * 2, densityScale);
                // Units are centred vertically on rowY, below that line by half the large frame.
                final int rowY = densityScale + (densityScale + 1) + game.largeFrame.frameHeight / 2;
                // Columns start after the left arrow, shifted by the centring offset and any
                // scroll offset; as in the text list, one extra column is drawn while scrolling.
                final int startX = game.sideArrows.frameWidth + this.scrollOffset + this.marginTop;
                int first = this.firstIndex;
                int limit2 = first + this.visibleCount;
                int x;
                if (this.scrollOffset > 0) {
                    --first;
                    x = startX - this.lineSpacing;
                }
                else {
                    x = startX;
                    if (this.scrollOffset < 0) {
                        ++limit2;
                    }
                }
                for (int i = first; i < limit2; ++i) {
                    // the unit list wraps around
                    int index = i % this.itemCount;
                    // Example: with 5 units, i = -1 gives -1 % 5 = -1, corrected to 4, and i = 6
                    // gives 1.
                    if (index < 0) {
                        index += this.itemCount;
                    }
                    final int dx = x + this.lineSpacing / 2;
                    final GameUnit unit = this.pickerUnits[index];
                    // Units that cost more than the current side's gold get true as the last draw
                    // argument.
                    unit.draw(graphics, dx - GameUnit.anchorX - unit.getSequenceLength() / 2, rowY - GameUnit.anchorY + unit.getFrameCount() / 2, unit.cost > game.sideGold[game.currentSide]);
                    // The sparkles are drawn around the selected unit, positioned from the cursor
                    // frame width.
                    if (index == this.selected) {
                        final int cursorX = dx - this.cursorSprite.frameWidth / 2;
                        final int cursorY = rowY - this.cursorSprite.frameWidth / 2 + unit.getFrameCount() / 2;
                        for (int k = 0; k < this.sprites.length; ++k) {
                            this.sprites[k].drawCurrent(graphics, cursorX, cursorY, 20);
                        }
                    }
                    x += this.lineSpacing;
                }
                game.sideArrows.drawFrame(graphics, 0, 0, rowY, 6);
                game.sideArrows.drawFrame(graphics, 1, maxExtent, rowY, 10);
                break;
            }
            default:
                break;
        }
		
		// After the translate back, soft keys are drawn only for the current screen in stage 2.
		graphics.translate(-bx, -by);
		graphics.setClip(0, 0, this.width, this.height);
		if (canvas.currentScreen == this ) {
		    if (this.stage == 2) {
			if (this.softKeys[0]) {
				game.drawSoftKey(graphics, BattleView.softKeyLeft, 0, game.viewHeight);
			}
			if (this.softKeys[1]) {
				game.drawSoftKey(graphics, BattleView.softKeyRight, 1, game.viewHeight);
			}
		    }
		}
	}

	/**
	 * One tick of logic. Keys are handled only when logicUpdate is true and the panel is active
	 * (stage 2); the pulse and the stage 0/1 transitions advance afterwards. Reporting an action
	 * through onPanelAction returns at once, skipping the rest of the tick.
	 */
	private void updateLogic( final boolean logicUpdate) throws Exception {

		if (this.stage == 3) {
			return;
		}
		// A type 10 panel whose timer is running and at most 250 counts blinkTimer up; otherwise
		// any blinkTimer counts down to 0.
		if (timer > 0 && timer <= 250 && this.type == 10) {
			++this.blinkTimer;
			this.dirty = true;
		}
		else if (this.blinkTimer > 0) {
			this.blinkTimer--;
			this.dirty = true;
		}
		if (logicUpdate && this.stage == 2) {
			int confirmed = 0;
			// The left soft key or key code 16 confirms, and both actions are released after a
			// press.
			if (this.softKeys[0] && (canvas.consumeKey(BattleView.softKeyLeft)||canvas.consumeKey(16))) {
				canvas.releaseAction(BattleView.softKeyLeft);
				canvas.releaseAction(16);
				confirmed =  1;
			}
			// Each sparkle that reaches its last frame jumps to a random spot that keeps it inside
			// the cursor, or hides while the carousel is still rotating.
			if(this.type==0||this.type==3){
				for (int i=0;i<this.sprites.length;i++){
					if (this.sprites[i].getSequenceIndex()==this.sprites[i].getFrameCount()-1){//随机移动
						if (this.rotationVelocity ==0){
							this.sprites[i].setPosition(GameCanvas.randomBelow(this.cursorSprite.frameWidth-this.sprites[i].frameWidth), GameCanvas.randomBelow(this.cursorSprite.frameHeight-this.sprites[i].frameHeight));
						}else{
							this.sprites[i].setVisible(false);
						}
						
					}
					this.sprites[i].nextFrame();
				}
				this.dirty=true;
			}
			// Up (1) and down (2) move to the previous or next ready child, with wrapping, then
			// find the child's page the same way addChild does; a page change calls update to
			// repaint everything.
			if (this.type == 15) {
				if (!this.allChildrenActive && this.selectedIndex >= 0) {
					if (canvas.consumeKey(1)) {
						final ScreenPanel previous = (ScreenPanel)this.children.elementAt(this.selectedIndex);
						previous.dirty = true;
						this.selectedIndex = this.nextReadyChild(-1);
						final ScreenPanel next = (ScreenPanel)this.children.elementAt(this.selectedIndex);
						next.dirty = true;
						int targetY = next.targetY;
						for (int page = 0; page < 5; ++page) {
							if (targetY < this.pageHeights[page]) {
								if (this.currentPage != page) {
									this.update();
									this.currentPage = page;
								}
								break;
							}
							targetY -= this.pageHeights[page];
						}
					}
					else if (canvas.consumeKey(2)) {
						final ScreenPanel previous = (ScreenPanel)this.children.elementAt(this.selectedIndex);
						previous.dirty = true;
						this.selectedIndex = this.nextReadyChild(1);
						final ScreenPanel next = (ScreenPanel)this.children.elementAt(this.selectedIndex);
						next.dirty = true;
						int targetY = next.targetY;
						for (int page = 0; page < 5; ++page) {
							if (targetY < this.pageHeights[page]) {
								if (this.currentPage != page) {
									this.update();
									this.currentPage = page;
								}
								break;
							}
							targetY -= this.pageHeights[page];
						}
					}
				}
				// Confirming reports the selected child index with code 0.
				if (confirmed != 0) {
					game.onPanelAction(this, this.selectedIndex, "", (byte)0);
					return;
				}
				int i = 0;
				
				// Every child is updated each tick, but only the selected child, or all of them
				// with allChildrenActive, handles keys.
				while (i < this.children.size()) {
					
					((ScreenPanel)this.children.elementAt(i)).updateLogic(this.allChildrenActive || i == this.selectedIndex);
					++i;
				}
				this.dirty = true;
			}
			else if (this.type == 0) {
				// Up and left rotate one way, down and right the other, and selected wraps at both
				// ends; rotationVelocity collects the rotation still to animate. Left also starts
				// menu animation 0 and right starts animation 1.
				if (this.stage == 2) {
					this.dirty = true;
					if (BattleView.canvas.consumeKey(1)) {
						this.rotationVelocity -= this.angleStep;
						currentAngle += this.angleStep;
						if (--this.selected < 0) {
							this.selected = this.itemCount - 1;
						}
					}
					else if (BattleView.canvas.consumeKey(2)) {
						this.rotationVelocity += this.angleStep;
						currentAngle -= this.angleStep;
						if (this.currentAngle < 0) {
							this.currentAngle += 360;
						}
						if (++this.selected >= this.itemCount) {
							this.selected = 0;
						}
					}
					if (BattleView.canvas.consumeKey(4)) {//左转
						this.rotationVelocity -= this.angleStep;
						currentAngle += this.angleStep;
						if (--this.selected < 0) {
							this.selected = this.itemCount - 1;
						}
						System.out.println("turn left");
						BattleView.menuAnimation.setAnimation(0, false);
					}
					else if (BattleView.canvas.consumeKey(8)) {
						rotationVelocity += angleStep;
						currentAngle -= angleStep;
						if (currentAngle < 0) {
							currentAngle += 360;
						}
						if (++selected >= itemCount) {
							selected = 0;
						}
						System.out.println("turn right");
						BattleView.menuAnimation.setAnimation(1, false);
					}
					// Each tick removes half the remaining rotation, rounded toward zero, until a
					// step would be 0. Example: 90 goes 45, 23, 12, 6, 3, 2, 1, then 0. The
					// sparkles are reset when it reaches 0.
					if (this.rotationVelocity != 0) {
						int step = -this.rotationVelocity / 2;
						if (step == 0) {
							this.rotationVelocity = 0;
						} else {
							rotationVelocity += step;
						}
						if (this.rotationVelocity == 0) {
							this.resetSprites();
						}
					}
					else if (BattleView.canvas.isHeld(4)) {
						// A held left or right adds another step only after the previous rotation
						// has fully settled.
						this.rotationVelocity -= this.angleStep;
						currentAngle += this.angleStep;
						if (--this.selected < 0) {
							this.selected = this.itemCount - 1;
						}
					}
					else if (BattleView.canvas.isHeld(8)) {
						this.rotationVelocity += this.angleStep;
						currentAngle -= this.angleStep;
						if (this.currentAngle < 0) {
							this.currentAngle += 360;
						}
						if (++this.selected >= this.itemCount) {
							this.selected = 0;
						}
					}
					if (confirmed != 0) {
						game.onPanelAction(this, selected, labels[selected] , (byte)0);
						return;
					}
				}
			}
			else if (this.type == 13 || this.type == 14) {
				// Left and right wrap the selection; type 14 reports each change with code 2, and
				// type 13 reports only on confirm.
				if (canvas.consumeKey(4)) {
					--this.selected;
					if (this.selected < 0) {
						this.selected = this.itemCount - 1;
					}
					if (this.type == 14) {
						game.onPanelAction(this, this.selected, null, (byte)2);
					}
					this.dirty = true;
				}
				else if (canvas.consumeKey(8)) {
					++this.selected;
					if (this.selected >= this.itemCount) {
						this.selected = 0;
					}
					if (this.type == 14) {
						game.onPanelAction(this, this.selected, null, (byte)2);
					}
					this.dirty = true;
				}
				else if (confirmed != 0) {
					game.onPanelAction(this, this.selected, this.labels[this.selected], (byte)0);
					return;
				}
			}
			else if (this.type == 3) {
				// The scroll offset halves toward 0 each tick and snaps to 0 once its size is
				// below 2.
				if (this.scrollOffset != 0) {
					if (Math.abs(this.scrollOffset) < 2) {
						this.scrollOffset = 0;
					}
					else {
						scrollOffset -= scrollOffset / 2;
					}
					this.dirty = true;
				}
				if (confirmed != 0) {
					game.onPanelAction(this, selected, labels[selected], (byte)0);
					return;
				}
				// A selection that has wrapped below firstIndex is first raised by itemCount so it
				// compares correctly with firstIndex, then reduced modulo itemCount. Example: 5
				// units, firstIndex 3, 3 visible, selected 0: right makes 6, which scrolls so
				// firstIndex becomes 4, and selected ends as 1.
				if (canvas.consumeKey(4)) {
					if (selected < firstIndex) {
						selected += itemCount;
					}
					--this.selected;
					if (this.selected < this.firstIndex) {
						if (this.selected < 0) {
							this.selected += this.itemCount;
						}
						this.firstIndex = this.selected;
						this.scrollOffset = -this.lineSpacing;
					}
					this.selected %= this.itemCount;
					// Moving left reports code 2 and moving right code 3, each with the new index.
					game.onPanelAction(this, this.selected, null, (byte)2);
					this.resetSprites();
					this.dirty = true;
				}
				else if (canvas.consumeKey(8)) {
					if (selected< firstIndex) {
						selected += itemCount;
					}
					++this.selected;
					if (this.selected >= this.firstIndex + this.visibleCount) {
						this.scrollOffset = this.lineSpacing;
						this.firstIndex = (this.firstIndex + 1) % this.itemCount;
					}
					this.selected = this.selected % this.itemCount;
					game.onPanelAction(this, this.selected, null, (byte)3);
					this.resetSprites();
					this.dirty = true;
				}
			}
			else if (this.type == 10 || this.type == 7 || this.type == 11) {
				// A running timer drops by 50 per tick; once it is at 0 or below, the linked
				// screen is set.
				if (this.timer != -1) {
					if (this.timer > 0) {
						this.timer -= 50;
					}
					else {
						canvas.setScreen(this.linkedScreen);
					}
				}
				// The offset moves toward 0 by a third of lineSpacing plus one each tick, clamped
				// at 0. Example: 16 goes 10, 4, 0.
				if (this.scrollOffset > 0) {
					this.scrollOffset -= this.lineSpacing / 3+1;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
					this.dirty = true;
				}
				else if (this.scrollOffset < 0) {
					this.scrollOffset += this.lineSpacing / 3+1;
					if (this.scrollOffset > 0) {
						this.scrollOffset = 0;
					}
					this.dirty = true;
				}
				// Keys are read only after the scroll has settled.
				if (this.scrollOffset == 0) {
					if (this.type == 11 || this.type == 10) {
						if (confirmed != 0) {
							game.onPanelAction(this, selected,labels[selected], (byte) 0);
							return;
						}
					}
					// Up in a popup moves the selection, wrapping to the last row with the window
					// at the end; in a text panel it scrolls up one row unless already at the top.
					if (this.type != 7) {
						if (canvas.consumeKey(1)) {
							if (this.type == 11) {
								--this.selected;
								if (this.selected < 0) {
									this.selected =this.itemCount - 1;
									this.firstIndex = this.itemCount - this.visibleCount;
									if (this.type == 3) {
										this.firstIndex = this.selected;
									}
								}
								else if (this.selected < this.firstIndex) {
									this.scrollOffset = -this.lineSpacing;
									--this.firstIndex;
								}
								game.onPanelAction(this, this.selected, null, (byte)2);
								this.dirty = true;
							}
							else if (this.firstIndex > 0) {
								this.scrollOffset = -this.lineSpacing;
								--this.firstIndex;
								this.dirty = true;
							}
							// Pending input is reset after an up key in either case.
							canvas.resetInput();
						}
					}
					// Down moves the popup selection, wrapping to the top, or scrolls text while
					// rows remain below; for a message, key 2048 also counts, and at the end it
					// reports code 0.
					if (canvas.consumeKey(2) || (this.type == 7 && canvas.consumeKey(2048))) {
						if (this.type == 11) {
							++this.selected;
							if (this.selected >= this.itemCount) {
								this.selected = 0;
								this.firstIndex = 0;
							}
							else if (this.selected >= this.firstIndex + this.visibleCount) {
								this.scrollOffset = this.lineSpacing;
								++this.firstIndex;
							}
							game.onPanelAction(this, this.selected, null, (byte)3);
							this.dirty = true;
						}
						else if (this.firstIndex + this.visibleCount < this.labels.length) {
							this.scrollOffset = this.lineSpacing;
							++this.firstIndex;
							this.dirty = true;
						}
						else if (this.type == 7) {
							game.onPanelAction(this, 0, null, (byte)0);
							return;
						}
						canvas.resetInput();
					}
				}
			}
			else if (this.type == 8) {
				// The map window moves one tile at a time and stays inside the map bounds.
				if (canvas.consumeKey(1)) {
					if (this.mapRow > 0) {
						--this.mapRow;
						this.dirty = true;
					}
				}
				else if (canvas.consumeKey(2)) {
					if (this.mapRow + this.viewRows < this.mapRows) {
						++this.mapRow;
						this.dirty = true;
					}
				}
				if (canvas.consumeKey(4)) {
					if (this.mapCol > 0) {
						--this.mapCol;
						this.dirty = true;
					}
				}
				else if (canvas.consumeKey(8) && this.mapCol + this.viewCols < this.mapCols) {
					++this.mapCol;
					this.dirty = true;
				}
			}
			// The right soft key switches to linkedScreen if one is set, then reports code 1 with
			// the selected label, or index -1 when there are no labels.
			if (this.stage == 2 && this.softKeys[1] && BattleView.canvas.consumeKey(BattleView.softKeyRight)) {
				BattleView.canvas.releaseAction(BattleView.softKeyRight);
				canvas.resetInput();
				if (this.linkedScreen != null) {
					canvas.setScreen(this.linkedScreen);
				}
				if (this.labels != null) {
					game.onPanelAction(this, this.selected, labels[selected], (byte)1);
				}
				else {
					game.onPanelAction(this, -1, null, (byte)1);
				}
				return;
			}
		}
		// pulseState toggles between 0 and 2 every animSpeed ticks; arrows use it to bob or blink.
		if (this.animating && ++this.frameCounter >= this.animSpeed) {
			if (this.pulseState == 0) {
				this.pulseState = 2;
			}
			else {
				this.pulseState = 0;
			}
			this.frameCounter = 0;
			this.dirty = true;
		}
		switch (this.stage) {

		case 0: {
			// A carousel opens at once, clearing pending keys when clearKeysOnOpen is set.
			if (this.type == 0) {
				this.stage = 2;
				if (this.clearKeysOnOpen) {
					BattleView.canvas.resetInput();
				}
			}
			else if (this.type == 13) {
				// The icon row halves the remaining distance once, then snaps to the target on the
				// second tick.
				this.currentX += (this.targetX - this.currentX) / 2;
				++this.slideTicks;
				if (this.slideTicks == 2) {
					this.stage = 2;
					this.currentX = this.targetX;
				}
			}
			else {
				// Slides in by a quarter of the remaining distance, at least 1 pixel, and
				// becomes active exactly on the target.
				int steps = (this.targetX - this.currentX) / 4;
				// Example: sliding from -40 toward 0, the first steps are 10, 7, 5 and 4, and the
				// last few pixels go 1 per tick.
				if (steps <= 0) {
					steps =1;
				}
				this.currentX += steps;
				if (this.currentX == this.targetX) {
					this.stage = 2;
				}
			}
			this.dirty = true;
			
			break;
		}
		case 1: {
			// Closing takes one tick; in stage 3 both paint and update do nothing.
			this.stage = 3;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Frees ResourceManager resources and clears the carousel animation, scene, footer frames and
	 * title image that BattleView holds.
	 */
	public static void releaseResources() {
		ResourceManager.free();
		BattleView.menuAnimation =null;
		BattleView.menuScene = null;
		BattleView.footerFrames = null;
		BattleView.titleImage = null;
	}

	/**
	 * Width kept for a portrait; showMessage sets leftMargin to 8 less than this.
	 */
	int portraitWidth=60;

	/** Returns the index of the next ready child in the given direction, wrapping around.  */
	private int nextReadyChild(int direction) {
		// Steps from selectedIndex in the given direction, wrapping at both ends, until a ready
		// child is found. With no selection, running past the end returns -1.
		int currentIndex = selectedIndex;
		int childCount = this.children.size();
		while (true) {
			currentIndex += direction;
			if (currentIndex < 0) {
				currentIndex = childCount - 1;
			}
			else if (currentIndex >= this.children.size()) {
				if (this.selectedIndex < 0) {
					return -1;
				}
				currentIndex = 0;
			}
			if (((ScreenPanel)this.children.elementAt(currentIndex)).ready) {
				break;
			}
		}
		return currentIndex;
	}

	/**
	 * cursorSprite must already be set, because resetSprites scatters the sparkles within its
	 * frame.
	 */
	private void initSprites() {
		this.sprites = new Sprite2[3];
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i] = new Sprite2(game.sparkle);
		}
		this.resetSprites();
	}

	private void resetSprites() {
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i].setVisible(true);
			// Each sparkle is made visible, placed at a random spot within the cursor frame, and
			// started on a random frame.
			this.sprites[i].setPosition(GameCanvas.randomBelow(this.cursorSprite.frameWidth), GameCanvas.randomBelow(this.cursorSprite.frameHeight));
			Sprite2 sprite =this.sprites[i];
			sprite.setSequenceIndex(GameCanvas.randomBelow(sprite.getFrameCount()));
		}
	}
	
	/**
	 * The sub panel is a type 10 text panel as wide as the view, with no title and its height
	 * sized to the text (-1).
	 */
	public final ScreenPanel createSubPanel(final String title) {
		(this.subPanel = new ScreenPanel((byte)10, 0)).setText(null, title, game.viewWidth, -1);
		return this.subPanel;
	}
	
	/**
	 * Stops any carousel rotation, restarts the fade with blinkTimer 4 and asks for a full redraw.
	 * Children of a page are refreshed too but do not repaint the background themselves.
	 */
	@Override
	public final void update() {
		rotationVelocity=0;
		if (this.sprites != null) {
			resetSprites();
		}
		this.blinkTimer = 4;
		this.dirty = true;
		this.redrawAll = true;
		if (game != null) {
			game.invalidate();
		}
		if (this.subPanel != null) {
			this.subPanel.dirty = true;
		}
		if (this.type == 15) {
			for (int i = 0; i < this.children.size(); ++i) {
				final ScreenPanel screenPanel = (ScreenPanel)this.children.elementAt(i);
				screenPanel.update();
				screenPanel.redrawAll = false;
			}
		}
	}
	
	public final void setSoftKey(final byte index, final boolean show) {
		this.softKeys[index] = show;
	}
	
	/**
	 * Turns an anchor point into the top-left target using width2 and height2, so the size must be
	 * set first; currentX and currentY jump there. Example: HCENTER at x 120 with width2 80 gives
	 * 80.
	 */
	public final void setPosition(int x, int y, int anchor) {
		targetX = x;
		targetY = y;

		if ((anchor & Graphics.HCENTER ) != 0) {
			targetX = x - (width2 >> 1);
		}
		else if ((anchor & Graphics.RIGHT) != 0) {
			targetX = x - width2;
		}
		if((anchor & Graphics.VCENTER) != 0){
			targetY = y - (height2 >> 1);
		}
		else if((anchor & Graphics.BOTTOM) != 0){
			targetY = y - height2;
		}
		this.currentX = targetX;
		this.currentY = targetY;
	}
	/**
	 * Shows the whole map if it fits; otherwise the view holds as many whole tiles as fit.
	 * Example: 20 columns of 16-pixel tiles with maxWidth 176 give (176 - 8) / 16 = 10 columns and
	 * width2 168.
	 */
	public final void initMap( final int maxWidth, final int maxHeight, final byte[][] tileMap, final Vector unitList) {
		this.flags = 15;
		this.tileMap = tileMap;
		this.unitList = unitList;
		this.animSpeed = 8;
		this.softKeys[0] = true;
		this.animating = true;
		this.mapCols = tileMap.length;
		this.mapRows = tileMap[0].length;
		// The 8 adds the 4-pixel margin on each side that paintContent leaves around the tiles.
		this.width2 = 8 + this.mapCols * game.tiles[0].getWidth();
		// Map height is computed the same way from the row count and tile height.
		this.height2 = 8 + this.mapRows *  game.tiles[0].getHeight();
		if (this.width2 > maxWidth) {
			final int width = game.tiles[0].getWidth();
			this.viewCols = (maxWidth - 8) / width;
			this.width2 = 8 + width * this.viewCols;
		}
		else {
			this.viewCols = this.mapCols;
		}
		if (this.height2 > maxHeight) {
			final int height = game.tiles[0].getHeight();
			this.viewRows = (maxHeight - 8) / height;
			this.height2 = 8 + height * this.viewRows;
		}
		else {
			this.viewRows = this.mapRows;
		}
		this.type = 8;
	}
	
	public final void addChild(final ScreenPanel screenPanel, final int x, final int y, final int anchor) {
		if (this.children == null) {
			this.children = new Vector();
		}
		// Pages after the first lose the header height that paintContent reserves for the up
		// arrow. Example: totalHeight 200 with a 12-pixel header gives 200, 188, 188, 188, 188.
		if (this.pageHeights == null) {
			this.pageHeights = new int[5];
			for (int i = 0; i < 5; ++i) {
				this.pageHeights[i] = this.totalHeight;
				if (i > 0) {
					int pageHeight = pageHeights[i];
					pageHeights[i] = pageHeight - game.pageHeader.frameHeight;
				}
			}
		}
		
		// The child is positioned before its page is found, since the search uses its targetY.
		screenPanel.setPosition(x, y, anchor);

		// a child that crosses a page boundary starts the next page
		int targetY = screenPanel.targetY;
		// targetY is reduced by each page height to find the child's offset within its page. If
		// the child would cross that page's bottom, the page is cut short at the child's top so
		// the child starts the next page, and maxPage grows.
		for (int i = 0; i < 5; ++i) {
			if (targetY < this.pageHeights[i]) {
				if (targetY + screenPanel.height2 > this.pageHeights[i]) {
					this.pageHeights[i] = targetY;
					if (++i > this.maxPage) {
						this.maxPage = i;
					}
				}
				break;
			}
			targetY -= this.pageHeights[i];
		}
		// Children never draw or read soft keys; the container handles confirm.
		screenPanel.setSoftKey((byte)0, false);
		screenPanel.setSoftKey((byte)1, false);
		this.children.addElement(screenPanel);
	}
	
	/**
	 * Builds a type 7 message. Without a portrait, flags 14 leaves only the top edge shown; with
	 * one, the text starts after portraitWidth less 8.
	 */
	public final void showMessage(final String s, final int width, final int height, final byte imageIndex) {
		this.imageIndex = imageIndex;
		if (imageIndex == -1) {
			this.flags = 14;
		}
		else {
			this.leftMargin = this.portraitWidth - 8;
		}
		// initText sets type 10 and may set scrollable; both are overridden just after.
		this.initText(null, this.labels = BattleView.wrapText(s, width - this.leftMargin - 16, GameCanvas.boldFont), width, height);
		this.scrollable = false;
		this.type = 7;
	}

	/**
	 * Text is wrapped to the width left inside the shown side edges. If that needs scrolling, it
	 * is wrapped again narrower by the arrow width and laid out a second time.
	 */
	public final void setText(final String title, final String text, final int width, final int height) {
		int textWidth = width - this.leftMargin;
		if ((this.flags & 0x4) == 0x0) {
			textWidth -= 8;
		}
		if ((this.flags & 0x8) == 0x0) {
			textWidth -= 8;
		}
		this.initText(title, this.labels = BattleView.wrapText(text, textWidth, GameCanvas.boldFont), width, height);
		if (this.scrollable) {
			this.initText(title, this.labels = BattleView.wrapText(text, textWidth - game.upDownArrows.frameWidth, GameCanvas.boldFont), width, height);
		}
	}
	/**
	 * Resets list state and counts the rows that fit: the given height, or the panel height when
	 * height is 0 or less, less the shown horizontal edges, the title lines and 2 pixels. Example:
	 * height 100 with both edges shown and lineSpacing 14 gives (90 - 2) / 14 = 6 rows and
	 * marginTop 3.
	 */
	private void initText(final String s, final String[] labels, final int width, final int height) {
		this.animating = false;
		this.width2 = width;
		this.height2 = height;
		this.itemCount = labels.length;
		this.selected = 0;
		this.firstIndex = (this.scrollOffset = 0);
		this.scrollable = false;
		int n = width - this.leftMargin - 16;
		
		if (s != null) {
			this.wrappedLines = BattleView.wrapText(s, n, GameCanvas.boldFont);
		}
		this.labels = labels;
		this.titleY = (this.lineSpacing = GameCanvas.boldLineStep);
		// titleY is then overwritten with half of this gap.
		this.contentHeight = this.lineSpacing - GameCanvas.boldBaseline;
		this.titleY = this.contentHeight / 2;
		if (height <= 0) {
			n = this.height;
		}
		else {
			n = height;
		}
		if ((this.flags & 0x1) == 0x0) {
			n -= 5;
		}
		if ((this.flags & 0x2) == 0x0) {
			n -= 5;
		}
		if (s != null) {
			n -= this.wrappedLines.length * this.lineSpacing;
		}
		this.visibleCount = (n - 2) / this.lineSpacing;
		if (this.visibleCount > this.labels.length) {
			this.visibleCount = this.labels.length;
		}
		else if (this.visibleCount < this.labels.length) {
			this.scrollable = true;
		}
		// a negative height sizes the panel to its content
		if (height < 0) {
			// The height becomes the title lines plus the visible rows, plus 5 for each shown
			// horizontal edge and 2 more to match the 2 pixels kept when counting rows.
			this.height2 = this.wrappedLines != null ? this.wrappedLines.length * this.lineSpacing : 0;
			this.height2 += this.visibleCount * this.lineSpacing;
			if ((this.flags & 0x1) == 0x0) {
				this.height2 += 5;
			}
			if ((this.flags & 0x2) == 0x0) {
				this.height2 += 5;
			}
			this.height2 += 2;
			this.marginTop =  1;
		}
		else {
			this.marginTop = (n - this.visibleCount * this.lineSpacing) / 2;
		}
		this.type = 10;
		this.stage = 2;
	}
	
	/**
	 * Paints with no offset and no highlight; children of a page are painted by the container
	 * instead.
	 */
	@Override
	public final void render(final Graphics graphics) {
		this.paintContent(graphics, 0, 0, false);
	}
	
	
	/**
	 * The right soft key is shown exactly when a linked screen is set.
	 */
	public final void setLinkedScreen(final Screen linkedScreen) {
		this.linkedScreen = linkedScreen;
		this.softKeys[1] = (linkedScreen != null);
	}

	/**
	 * Builds a type 14 switcher as wide as the longest label plus 16 and both side arrows, but no
	 * narrower than width. A negative height becomes the larger of the line step and the arrow
	 * height, plus 5 for each shown horizontal edge.
	 */
	public final void setMenuItems(final String[] array, final int width, final int height) {
		this.labels = array;
		this.itemCount = array.length;
		this.ready = true;
		this.animating = false;
		int width2 =  0;
		for (int i=0; i < labels.length; i++) {
			int neww = GameCanvas.boldFont.stringWidth(this.labels[i]);
			if (neww > width2) {
				width2 = neww;
			}
		}
		this.width2 = width2 + 16;
		final int arrowsWidth = game.sideArrows.frameWidth * 2;
		this.width2 += arrowsWidth;
		if (this.width2 < width) {
			this.width2 = width;
		}
		this.height2 = height;
		if (this.height2 < 0) {
			this.height2 = GameCanvas.boldLineStep;
			if (game.sideArrows.frameHeight > this.height2) {
				this.height2 = game.sideArrows.frameHeight;
			}
			if ((this.flags & 0x1) == 0x0) {
				this.height2 += 5;
			}
			if ((this.flags & 0x2) == 0x0) {
				this.height2 += 5;
			}
		}
		this.type = 14;
		this.stage = 2;
	}
	
	/**
	 * Builds a type 11 popup list. Its width is the longest label plus 20, capped at the panel
	 * width and raised to minWidth; with align 4 the rows start (minWidth - width2) / 2 in, using
	 * the narrower width.
	 */
	public final void setPopup(final String[] array, final int x, final int y, final int minWidth, final int maxHeight, final int anchor, final int align) {
		
		this.labels = array;
		this.itemCount = array.length;
		this.contentHeight = GameCanvas.boldLineStep - GameCanvas.boldBaseline;
		this.lineSpacing = GameCanvas.boldLineStep;
		int width2 = 0;
		for (int i = 0; i < this.labels.length; ++i) {
			int width3 = GameCanvas.boldFont.stringWidth(this.labels[i]);
			if (width3 > width2) {
				width2 = width3;
			}
		}
		this.width2 = width2 + 16;
		this.width2 += 4;
		if (this.width2 > this.width) {
			this.width2 = this.width;
		}
		else if (this.width2 < minWidth) {
			if (align == 4) {
				this.textAnchor =(minWidth - this.width2) / 2;
			}
			this.width2 = minWidth;
		}
		// The height is all rows plus contentHeight plus 16, capped at maxHeight; initText then
		// decides whether the list scrolls.
		this.height2 = this.lineSpacing * this.labels.length + this.contentHeight + 16;
		if (this.height2 > maxHeight) {
			this.height2 =maxHeight;
		}
		this.initText(null, this.labels, this.width2, this.height2);
		// A scrolling popup is widened by the arrow width when it is narrower than the panel
		// width.
		if (this.width2 < this.width) {
			if (this.scrollable) {
				this.width2 += game.upDownArrows.frameWidth;
			}
		}
		this.type = 11;
		// The popup is placed after its size and type are final, so the anchor uses the final
		// width2.
		this.setPosition(x, y, anchor);
	}
	


	/** Shows a horizontal row of icons with the selected item's label.  */
	public final void setIconMenu(final String[] array, final Sprite[] array2, final int x, final int y, final int anchor) {
		// Builds a type 13 icon row with all edges hidden. Its width is the longest label plus one
		// lineSpacing per icon plus 32, capped at the panel width, and its height is one
		// small-frame width.
		this.flags = 15;
		this.labels = array;
		this.icons = array2;
		this.itemCount = array.length;
		
		this.width2 = 0;
		for (int i = 0; i < this.itemCount; ++i) {
			int width = GameCanvas.boldFont.stringWidth(this.labels[i]);
			if (width > this.width2) {
				this.width2 = width;
			}
		}
		this.contentHeight = GameCanvas.boldLineStep - GameCanvas.boldBaseline;
		this.titleY = this.contentHeight / 2;
		this.itemHeight=game.smallFrame.frameWidth;
		
		this.lineSpacing = this.itemHeight + this.contentHeight;
		
		this.width2 += this.itemCount * this.lineSpacing;
		this.width2 += 32;
		if (this.width2 > this.width) {
			this.width2 = this.width;
		}
		this.height2 = this.itemHeight;
		this.setPosition(x, y, anchor);
		this.type = 13;
		this.stage = 2;
	}
	/**
	 * Builds a type 0 carousel. Style 1 uses the large frame; style 2 uses the small frame and
	 * pads the labels and images to 4 entries. Items are spaced angleStep degrees apart; the box
	 * is twice radiusY wide, and the panel starts in stage 0.
	 */
	public final void setCarousel(final String[] array, final Sprite[] array2, final Image[] array3, final int x, final int y, int height, final int anchor, final byte b) {
		this.labels = array;
		this.icons = array2;
		this.images=array3;
		this.itemCount = array.length;
		if(b==(byte)1){
			cursorSprite = game.largeFrame;
		}else if(b==(byte)2){
			cursorSprite = game.smallFrame;
			// the carousel shows at least four slots
			if(this.itemCount<4){
				// The padded entries are null, so a padded slot has no label and no image.
				final String[] array4=new String[4];
				// Example: 2 labels become 4 slots, the last two null.
				System.arraycopy(this.labels,0,array4,0,this.itemCount);
				this.labels = array4;
				if(this.images!=null){
					final Image[] array5=new Image[4];
					System.arraycopy(this.images,0,array5,0,this.itemCount);
					this.images=array5;
				}
				this.itemCount = 4;
			}
		}
	
		this.contentHeight = GameCanvas.boldLineStep - GameCanvas.boldBaseline;
		this.flags = 15;
		this.itemHeight = cursorSprite.frameWidth;
		this.initSprites();
	
		try {
			// Example: 4 items give angleStep 90, halfStep 45 and angles 0, 90, 180, 270.
			this.angles = new short[this.itemCount];
			this.angleStep = 360 / this.itemCount;
			this.halfStep = this.angleStep / 2;
			for (int i = 0; i < this.itemCount; ++i) {
				this.angles[i] = (short)(this.angleStep * i);
			}
			if (this.itemCount == 1) {
				this.radiusX = 0;

			}
			else if (height <= 0) {
				// With no height given, radiusX is the frame width scaled by 1024 and divided by
				// twice sineAt(45); the height is then derived from radiusY.
				this.radiusX = (cursorSprite.frameWidth << 10) / (sineAt(45) * 2);
				this.radiusY = this.radiusX + cursorSprite.frameWidth / 2;
				height = this.radiusY * 2 + GameCanvas.boldLineStep + 2;
			}
			else {
				// With a height given, radiusY fills it below one text line and is capped by a
				// bound from the half-step angle; radiusX is radiusY minus half a frame height.
				final int maxRadius = (cursorSprite.frameWidth << 10) / sineAt(this.angleStep / 2) + cursorSprite.frameHeight / 2;
				this.radiusY = (height - GameCanvas.boldLineStep) / 2 - 2;
				if (this.radiusY > maxRadius) {
					this.radiusY = maxRadius;
				}
				this.radiusX = this.radiusY - cursorSprite.frameHeight / 2;
				
			}
		}catch(Exception e1){
			System.out.println("error!!!!");
		}
		this.width2 = this.radiusY * 2;
		this.height2 = height;
		this.stage = 0;
		this.setPosition(x, y, anchor);
	}

	/**
	 * Runs one update with key handling enabled.
	 */
	@Override
	public final void init() throws Exception {
		this.updateLogic(true);
	}
	
	/**
	 * Map view: the first column and row shown, and how many of each.
	 */
	public int viewCols;
	/**
	 * The map window covers rows mapRow to mapRow + viewRows - 1.
	 */
	public int viewRows;
	public int mapCol;
	public int mapRow;
	/**
	 * Checked only for null when deciding whether to draw unit markers; the markers themselves
	 * come from game.units.
	 */
	public Vector unitList;
	/**
	 * Indexed as tileMap[col][row], so its outer length is the column count.
	 */
	public byte[][] tileMap;

	/**
	 * Unit described by a stat card; type 5 takes it from the map cursor, while type 2 needs it
	 * assigned before the first paint.
	 */
	public GameUnit selectedItem;
	/**
	 * Page height for a type 15 container, set by the constructor and copied into pageHeights by
	 * the first addChild.
	 */
	public int totalHeight;
}
