/*
 * Draws a menu as a grid of text captions or images, showing a window of visibleRows rows that
 * starts at topRow, and moves one cursor index over the items in response to keys. Items are laid
 * out row by row, so item i sits at row i/columns and column i%columns. handleKey changes cursor
 * and topRow, and paint reads them on the next frame. Choices and edge moves are reported through
 * the static listener, which all grids share. The static focused field marks the one grid whose
 * image cursor frame is drawn, and show() hands that focus to the grid it is called on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemGrid {

   
    public String[] captions, hints;
    public Image[] images;



    public int originX, originY;
    public int visibleRows;
    public int columns;
    /**
     * Shared by every grid; notifyListener does nothing while it is null.
     */
    public static MenuListener listener;
    public int cellWidth, cellHeight; //pixels
    /**
     * cursor starts at -1 and only the caption constructor resets it to 0; rowCount is the number
     * of rows needed to hold itemCount items.
     */
    int cursor = -1, topRow, rowCount;
    public boolean interactive = true, bordered = true;
    public String[] titleLines = null;
    public boolean clipping;
    /**
     * scrollOffset is a pixel shift that paint subtracts from every cell's y, and advanceScroll
     * grows it.
     */
    int scrollOffset, pendingScroll;
    public int itemCount;
    int animPhase;
    static ItemGrid focused;
    public byte alignment;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_LEFT = 0;
    int shadowColor = 0x727272;
    boolean visible, wrapAround;
    int gap = 2;
    /**
     * Optional per-row cell rectangles; once set, paint places images from them, indexed by row r,
     * instead of from the computed grid.
     */
    int[] cellX, cellY, cellW, cellH;
    boolean flashing;
    boolean autoLayout = true;


    public static Image cursorImage;



    public ItemGrid(String title, String[] captions, int x, int y, int rows, int gridCols, int cellWidth) {
        this.captions = captions;
        int captionLen = 0;
        if (this.captions == null) captionLen = 0; else captionLen = this.captions.length;
        initLayout(captionLen, x, y, rows, gridCols);
        // This must come after initLayout, which resets cellWidth to 35. wrapText below measures
        // against getWidth(), so it needs the final width.
        this.cellWidth = cellWidth;
        if(title!=null)
            titleLines=GameCanvas2.wrapText(title, getWidth()-16-7);
        reset();
        show();
    }

    

    /**
     * Unlike the caption constructor, this one neither resets the cursor nor shows the grid, so
     * cursor stays -1 and nothing is painted until show() is called; images must not be null.
     */
    public ItemGrid(Image[] images, int x, int y, int rows, int gridCols) {
        this.images = images;
        initLayout(this.images.length, x, y, rows, gridCols);
    }

    public void centerX() {
        originX = (GameCanvas.screenWidth-getWidth())/2;
    }

    public void centerY() {
        originY = (GameCanvas.screenHeight-getHeight())/2;
    }

    public void setCellBounds(int[] x, int[] y, int[] w, int[] h) {
        cellX=x; cellY=y; cellW=w; cellH=h;
    }

    /* Tra ve do rong cua table chua item */
    public int getWidth() {
       // Adds 8 pixels of horizontal padding around the cells.
       return (cellWidth*columns) + 8;
    }

    /* Tra ve do cao cua table chua item */
    public int getHeight() {
        int captionHeight = 0;
        if(titleLines!=null)captionHeight=22*titleLines.length;
        return cellHeight * visibleRows + captionHeight+22;// margin của trên cùng +title + margin dưới cùng
    }

    private void initLayout(int itemCount, int x, int y, int rows, int gridCols) {
        originX = x;
        originY = y;
        visibleRows = rows;
        columns = gridCols;
        cellWidth = 35;
        cellHeight = GameCanvas.margin;
        this.itemCount = itemCount;
        // Rounds up: 7 items in 3 columns give 7/3 = 2, and since 2*3 < 7, rowCount becomes 3;
        // columns must be non-zero because it is a divisor.
        rowCount = itemCount / columns;
        if (rowCount*columns < itemCount) ++rowCount;
    }

    public void reset() {
        topRow = 0;
        cursor = 0;
    }

    protected final void notifyListener(int gridId, int action) {
        if (listener!=null) listener.onMenuSelect(this, gridId, action);
    }

    public void show() {
        // Only the focused grid draws the image cursor frame, so showing one grid takes that frame
        // away from any other.
        focused = this;
        setVisible(true);
    }

    public void setVisible(boolean yes) {
        // Recentering happens on hiding as well as on showing, whenever autoLayout is set.
        if (autoLayout) centerX();
        visible = yes;
    }

    
    public boolean isFocused() {
        return focused == this;
    }

    public void paint(Graphics g) {

        if (!visible) return;
        
        // animPhase grows by 70 each frame and wraps past 10000; its value mod 255 gives the
        // pulsing yellow of a flashing cursor.
        animPhase += 70;
        if (animPhase > 10000) animPhase = 0;
       
        int arcRadius = 0;
        int shadowSpace = 0;
        int captionHeight;
        if(titleLines==null)
            captionHeight=0;
        else
            captionHeight=22*titleLines.length+2;
        
        if(titleLines!=null){
            g.setColor(0xffff00);
            for (int i=0; i<titleLines.length; ++i)                                 
                GameCanvas2.drawOutlinedString(g, titleLines[i], originX+8, originY+i*22 + 5, 0, 0xffffff);
        }

        if (clipping)
            g.setClip(originX+3, originY+3, getWidth()-6, getHeight()-6);


        // Both terms are zero here, so dx and dy are zero.
        int dx = arcRadius/2+shadowSpace;
        int dy = shadowSpace;
        int caretRow = 0, caretColumn = 0;
        

        // Rows are drawn from topRow through the visible window, and each cell's item index is
        // r*columns+c.
        for (int r=topRow; r<topRow+visibleRows; ++r) {
            for (int c=0; c<columns; ++c) {
                int x = originX + cellWidth * c + dx;
                int y = originY + cellHeight * (r-topRow) + dy;
                if ((images!=null) && (r*columns + c < images.length)) {
                    int imageIndex = r*columns+c;
                    if (cellX == null) {
                        g.setColor(0);
                        // The black fill is gap pixels smaller than the cell on each axis, which
                        // leaves a gap between neighbouring cells.
                        g.fillRect(x + dx+5, y+captionHeight-scrollOffset+5, cellWidth-gap, cellHeight-gap);
                        // The image is centred vertically within the cell height.
                        if (images[imageIndex]!=null)
                            GameCanvas2.drawImage(g, images[imageIndex], x+dx+5, y+captionHeight-scrollOffset+5+
                                    (cellHeight-images[imageIndex].getHeight()-1)/2);
                        
                        if ((cursor == imageIndex) && (focused==this)) {
                            if (flashing)
                                g.setColor(animPhase%255, animPhase%255, 0);
                            else
                                g.setColor(0xFFFF00);
                            g.drawRoundRect(x+dx+4, y+captionHeight-scrollOffset+4, cellWidth-1, cellHeight-1, 3, 3);
                        }
                    }
                    else {
                        if (images[imageIndex]!=null)
                            GameCanvas2.drawImage(g, images[imageIndex], cellX[r]+(cellW[r]-images[imageIndex].getWidth()-1)/2+1, cellY[r]+(cellH[r]-images[imageIndex].getHeight())/2+1);

                        // With per-row bounds, a flashing cursor gets an extra frame one pixel
                        // outside the normal one.
                        if ((cursor == imageIndex) && (focused==this)) {
                            if (flashing) {
                                g.setColor(animPhase%255, animPhase%255, 0);
                                g.drawRoundRect(cellX[r]-1+dx, cellY[r]-1+dy, cellW[r]+2, cellH[r]+2, 3, 3);
                            }
                            else
                                g.setColor(0xFFFF00);
                            g.drawRoundRect(cellX[r]+dx, cellY[r]+dy, cellW[r], cellH[r], 3, 3);
                        }
                    }
                }
                if (captions!=null && r*columns+c<captions.length) {
                    int dx1 = 0;
                    
                    int captionCol = 0xffffff;
                    if (alignment==ALIGN_CENTER) {
                        // Centres the text across the full grid width, less 5: with 70 pixels of
                        // width and a 40-pixel caption, dx1 = 30/2 - 5 = 10.
                        dx1 = (cellWidth*columns - GameCanvas2.stringWidth(captions[r*columns+c], GameCanvas2.MENU_FONT))/2-5;
                    }
                    // Unlike the image frames, the caption cursor does not check focus.
                    if (cursor==(r*columns+c)) {// Vẽ cái lahf vòng tròn
                        captionCol = 0xffffff;
                        // cursorImage is drawn only behind captions of four characters or fewer,
                        // and it must be set before such a caption is painted at the cursor.
                        if(captions[r*columns+c].length()<=4){
                            GameCanvas2.drawImage(g, cursorImage, x+dx+dx1+(GameCanvas2.stringWidth(captions[r*columns+c], GameCanvas2.MENU_FONT)-cursorImage.getWidth()+28)/2
                                    ,
                                y + captionHeight-scrollOffset+(cursorImage.getHeight()-GameCanvas2.MENU_FONT.getHeight())/2+GameCanvas.startLevel);
                        }
                    }
                    if (!interactive) g.setColor(0xffffff);

                    GameCanvas2.drawOutlinedString(g, captions[r*columns+c], dx+x+9+dx1, y+captionHeight-scrollOffset+5, 0, captionCol);
                    
                }
            }
        }

        // Restores the full-screen clip so the clip set above does not affect later drawing.
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }


    public int getCursor() {
        // Returns -1 for an empty grid, for the initial -1 cursor, and for a cursor at or past
        // itemCount, so callers can test for no selection.
        if (itemCount <= 0 || cursor >= itemCount) return -1;
        return cursor;
    }

    public void handleKey(int code) {
        if (!interactive) return;
        // A confirm key reports the current index with gridId 0 before the switch runs.
        if (GameCanvas2.isConfirmKey(code) && getCursor()>=0)
            notifyListener(0, getCursor());
        switch (code) {
        case GameCanvas.KEY_DOWN: case GameCanvas.KEY_NUM8:// Xuong
            if (rowCount <= 1) return;
            // Scrolls down when more rows lie below the window and the cursor is on its last
            // visible row: with 5 rows, 3 visible, one column, topRow 0 and cursor 2, topRow
            // becomes 1 and cursor becomes 3.
            if (rowCount-topRow > visibleRows)
                if (cursor/columns - topRow >= visibleRows-1) ++topRow;
            if (cursor < columns*(rowCount-1))
                cursor += columns;
            else if (!wrapAround) cursor = topRow = 0;
            break;

        // Past the first row with wrapAround false, the cursor jumps to the last row and topRow
        // shows the final rows.
        case GameCanvas.KEY_UP: case GameCanvas.KEY_NUM2:// len truen
            if (rowCount <= 1) return;
            // Scrolls up one row when the cursor sits on the top visible row.
            if (topRow>0 && (cursor/columns - topRow <= 0)) --topRow;
            if (cursor >= columns)
                cursor -= columns;
            else if (!wrapAround) {cursor = (rowCount-1)*columns; topRow = Math.max(0, rowCount-visibleRows);}
            break;

        case GameCanvas.KEY_RIGHT: case GameCanvas.KEY_NUM6://phai
            if (columns <= 1) return;
            // The cursor moves right up to the last slot of the last row, rowCount*columns-1,
            // which can lie past itemCount.
            if (cursor < rowCount*columns-1)
            {
                ++cursor;
                // With wrapAround set, a step past a row's right edge is undone and reported to
                // the listener as gridId -2.
                if (wrapAround && cursor%columns == 0)
                {
                    --cursor;
                    notifyListener(-2, 0);
                }
            }
            else if (!wrapAround) cursor = topRow = 0;
            break;

        case GameCanvas.KEY_LEFT: case GameCanvas.KEY_NUM4: //trai
            if (columns <= 1) return;
            
            // With wrapAround set, pressing left from item 0 or from the first column of any row
            // reports gridId -1, and the cursor stays where it is.
            if (cursor==0 && wrapAround)
                notifyListener(-1, 0);
            if (cursor>=1) {
                --cursor;
                if (wrapAround && cursor%columns == columns-1)
                {
                    ++cursor;
                    notifyListener(-1, 0); // lui lai 1
                }
            }
            else if (!wrapAround) {cursor = itemCount-1; topRow = Math.max(0, rowCount-visibleRows);}
            
            break;
        }// End switch(code)
    }

    
    public void advanceScroll() {
        // Scrolls only clipped grids, and stops once the last row is in the window.
        if (!clipping) return;
        if (topRow < rowCount-visibleRows) {
            scrollOffset += GameCanvas.padding;
            // Each call moves scrollOffset by GameCanvas.padding; with padding 4 and cellHeight
            // 20, five calls shift a full row, after which the offset resets and topRow advances.
            if (scrollOffset >= cellHeight){
                scrollOffset = 0;
                ++topRow;
                pendingScroll = 0;
            }
        }
    }

}
