package com.obvora.movelist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.obvora.sync.RecursiveLock;
import com.obvora.ui.base.Panel;
import com.obvora.ui.base.PanelView;
import com.obvora.graphics.BevelFrame;

import java.util.Vector;

/**
 * A scrollable, optionally selectable list panel made of {@link BaseItem} rows.
 *
 * <p>Rows can be pre-rendered into a single bitmap ({@code rowsBitmap}) and the
 * whole panel can be drawn through an off-screen buffer ({@code bufferBitmap}).
 * Scrollbar track/thumb and the selection highlight are pre-rendered into bitmaps.</p>
 *
 * <p>Touch input scrolls by dragging and selects rows; the up and down keys move
 * the selection or the viewport.</p>
 */
public class MoveListView extends Panel {
    /** Number of full rows that fit in the allocated bounds. */
    private int visibleRows;
    /** Index of the first visible row. */
    protected int topIndex;
    /** Index of the currently selected row, or -1. */
    protected int selectedIndex;
    /** Registered row items. */
    private final Vector items = new Vector();
    /** Whether the list participates in selection. */
    private boolean selectable;
    /** Pixel width reserved for each column. */
    private final int[] columnWidths;
    /** Height of a single row in pixels. */
    private int rowHeight;
    /** Offset added to the centred position of the panel. */
    protected Point origin;
    /** Current bounds. */
    private final Rect2 bounds;
    /** Whether navigation wraps from one end of the list to the other. */
    private boolean wrapAround;
    /** Base color used for the scrollbar and highlight art. */
    private int baseColor;
    /** Background color. */
    protected int color;
    /** Whether the off-screen render buffer is enabled. */
    private boolean bufferEnabled;
    /** Off-screen buffer canvas for double-buffered drawing. */
    private Canvas bufferCanvas;
    /** Off-screen buffer bitmap. */
    private Bitmap bufferBitmap;
    /** Pre-rendered background bitmap, used when the background is not opaque. */
    private Bitmap backgroundBitmap;
    /** Pre-rendered highlight bitmap for selection. */
    private Bitmap highlightBitmap;
    /** Whether all rows are pre-rendered to a single bitmap. */
    private boolean cacheAllRows;
    /** Pre-rendered row bitmap for full-height caching. */
    private Bitmap rowsBitmap;
    /** Scrollbar track bitmap. */
    private Bitmap scrollTrack;
    /** Scrollbar thumb bitmap. */
    private Bitmap scrollThumb;
    /** Screen drawing context. */
    public final ImageContext context;
    /** Paint object reused for color fills. */
    private Paint paint;
    /** Most recent key action. */
    volatile TimedAction pendingEvent;
    /** Last pointer position during a drag scroll. */
    private final Point dragAnchor = new Point(-1, -1);
    /** Sub-row pixel offset for smooth vertical scrolling. */
    private int itemOffset;
    /** Whether a press initiated within this widget is still being tracked. */
    private boolean dragging;
    /** Whether a scroll (vs. tap-select) is in progress. */
    private boolean scrolling;
    /** Guards layout, scroll and item state. */
    protected final RecursiveLock lock;
    /** Set when the content changed and has to be redrawn into the buffer. */
    protected boolean needsRedraw;

    /**
     * Creates a list view with the given number of columns.
     *
     * @param panelview     parent panel view
     * @param drawingContext   screen drawing context
     * @param columns       number of columns
     * @param selectable    {@code true} to allow row selection
     */
    public MoveListView(PanelView panelview, ImageContext drawingContext, int columns, boolean selectable) {
        // The whole layout is left at zero size here; onResize, resetLayout or setBounds must run
        // before drawing.
        super(panelview);
        this.lock = new RecursiveLock();
        // The column count is fixed here; getColumnWidth and setColumnWidth expect an index below
        // it.
        this.columnWidths = new int[columns];
        // rowHeight divides pixel positions in touch, drag and layout code, so it must never be 0.
        // computeRowHeight never returns less than 1.
        this.rowHeight = 1;
        this.bounds = new Rect2(0, 0, 0, 0);
        this.origin = new Point(0, 0);
        // -1 means no selection. Every reader of selectedIndex checks for it before calling
        // itemAt.
        this.selectedIndex = -1;
        this.selectable = selectable;
        this.topIndex = 0;
        this.wrapAround = true;
        this.context = drawingContext;
        // black with alpha 168
        this.baseColor = 0xA8000000;
        // The background starts equal to baseColor. Its alpha of 168 is not opaque, so
        // rebuildBitmaps renders a bevel background bitmap instead of a plain fill.
        this.color = this.baseColor | 0;
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Recalculates how many full rows fit in the current bounds.
     */
    private void updateVisibleRows() {
        // Two pixels are taken off for the one-pixel border at top and bottom, and partial rows
        // are dropped. For example, height 62 and rowHeight 20 give 60 / 20 = 3 rows.
        visibleRows = (bounds.height - 2) / rowHeight;
    }

    /**
     * Rebuilds all cached bitmaps after a layout change.
     */
    private void rebuildBitmaps() {
        System.gc();
        if (cacheAllRows) {
            // Seven pixels are kept for the scrollbar column, a 6-pixel track plus a 1-pixel gap,
            // but only when there are more items than visible rows.
            int scrollOffset = (items.size() - visibleRows > 0) ? 7 : 0;
            int translateX = bounds.width - scrollOffset;
            int contentHeight = computeHeight();
            // Rows are painted into the cache only when it is reallocated, that is, when its width
            // or the content height has changed.
            if (rowsBitmap == null || translateX != rowsBitmap.getWidth() || contentHeight != rowsBitmap.getHeight()) {
                rowsBitmap = context.createBitmap(translateX, contentHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rowsBitmap);
                paint.setColor(color);
                canvas.drawRect(0.0f, 0.0f, (float) translateX, contentHeight, paint);
                // Rows start one pixel down and one pixel in, matching the border kept by the
                // uncached drawing path.
                int startY = 1;
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    // Rows are always cached unselected; the cached drawing path adds no selection
                    // highlight.
                    itemAt(i).draw(canvas, 1, startY, bounds.width - 2 - scrollOffset, rowHeight, columnWidths, false);
                    startY += rowHeight;
                }
            }
        } else {
            rowsBitmap = null;
            System.gc();
        }
        if (bufferEnabled) {
            // The buffer always has the size of the bounds and is reallocated only when that size
            // changes. A new buffer holds only the background, so the rows are drawn again.
            if (bufferBitmap == null || bounds.width != bufferBitmap.getWidth() || bounds.height != bufferBitmap.getHeight()) {
                bufferBitmap = context.createBitmap(bounds.width, bounds.height, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(bufferBitmap);
                paint.setColor(color);
                bufferCanvas.drawRect(0.0f, 0.0f, (float) bounds.width, (float) bounds.height, paint);
                needsRedraw = true;
            }
            // After this translation, drawing in screen coordinates lands at (0,0) of the buffer.
            // It is set anew each time, as the bounds may have moved. draw uses the same
            // bounds.left and bounds.top for both paths.
            bufferCanvas.setMatrix(null);
            bufferCanvas.translate((float) (-bounds.left), (float) (-bounds.top));
        } else {
            bufferBitmap = null;
            bufferCanvas = null;
            System.gc();
        }
        // -16777216 is 0xFF000000. A bevel bitmap is needed only when the background alpha is
        // below 255; an opaque color is filled with a plain rectangle in draw.
        if ((color & 0xFF000000) != -16777216) {
            if (backgroundBitmap == null || bounds.width != backgroundBitmap.getWidth() || bounds.height != backgroundBitmap.getHeight()) {
                int[] pixels = BevelFrame.renderBevel(bounds.width, bounds.height, color);
                backgroundBitmap = context.createBitmapFromPixels(pixels, bounds.width, bounds.height, Bitmap.Config.ARGB_8888);
            }
        } else {
            backgroundBitmap = null;
        }
        rebuildScrollBitmaps();
    }

    /**
     * Rebuilds the scrollbar track, thumb, and highlight bitmaps.
     */
    private void rebuildScrollBitmaps() {
        // Only an exactly opaque black base color turns the art off. draw then falls back to plain
        // rectangles, and selected rows to a fill.
        if (baseColor == -16777216) {
            highlightBitmap = null;
            scrollTrack = null;
            scrollThumb = null;
            return;
        }

        int trackHeight = bounds.height - 2;
        boolean needsScrollbar;

        // The track and thumb are needed only when the items overflow the visible rows.
        if (items.size() - visibleRows > 0 && bounds.height > 0) {
            needsScrollbar = true;
            if (scrollTrack == null || 6 != scrollTrack.getWidth() || trackHeight != scrollTrack.getHeight()) {
                // OR-ing in 0x7F7F7F raises each channel to at least mid-gray and keeps
                // baseColor's alpha. The default 0xA8000000 gives 0xA87F7F7F.
                int[] pixels = BevelFrame.renderInset(6, trackHeight, baseColor | 0x7F7F7F);
                scrollTrack = context.createBitmapFromPixels(pixels, 6, trackHeight, Bitmap.Config.ARGB_8888);
            }

            // The thumb height is proportional to the visible fraction. For example, 5 of 20 rows
            // on a 100-pixel track give 25 pixels. The minimum of 6 keeps the thumb at least as
            // tall as it is wide. draw must use the same formula so the bitmap height matches.
            int thumbHeight = visibleRows * trackHeight / items.size();
            if (thumbHeight < 6) {
                thumbHeight = 6;
            }

            if (scrollThumb == null || 6 != scrollThumb.getWidth() || thumbHeight != scrollThumb.getHeight()) {
                int[] pixels = BevelFrame.renderInset(6, thumbHeight, baseColor | 0xFFFFFF);
                scrollThumb = context.createBitmapFromPixels(pixels, 6, thumbHeight, Bitmap.Config.ARGB_8888);
            }
        } else {
            needsScrollbar = false;
        }

        if (selectable) {
            // The highlight covers the content width inside the borders and beside the scrollbar
            // column. The > 0 test avoids creating a bitmap of zero width, which Android rejects.
            int highlightWidth = bounds.width - 2 - (needsScrollbar ? 7 : 0);
            if (highlightWidth > 0 && (highlightBitmap == null || highlightWidth != highlightBitmap.getWidth() || rowHeight != highlightBitmap.getHeight())) {
                int[] pixels = BevelFrame.renderInset(highlightWidth, rowHeight, baseColor | 0xFFFFFF);
                highlightBitmap = context.createBitmapFromPixels(pixels, highlightWidth, rowHeight, Bitmap.Config.ARGB_8888);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRelease(int i, int j) {
        // Only a list with a selection reacts, and that selection was normally set by onPress for
        // the same row.
        if (selectable && selectedIndex != -1) {
            // The content rectangle excludes the 1-pixel border and, when the list overflows, the
            // scrollbar column. onPress uses the same rectangle, so a press and its release map to
            // the same row.
            Rect2 contentBounds = new Rect2(bounds.left + 1, bounds.top + 1, bounds.width - 2, bounds.height - 2);
            if (items.size() - visibleRows > 0) {
                contentBounds.width -= 7;
            }
            if (contains(i, j, contentBounds)) {
                // Adding a row before dividing and taking it off after rounds down for the part row
                // above the top one, which a positive itemOffset shows. For example, j 145, content
                // top 101, itemOffset 0, rowHeight 20 and topIndex 3 give (44 + 20) / 20 - 1 + 3 =
                // row 5.
                int idx = ((j - contentBounds.top - itemOffset + rowHeight) / rowHeight) - 1 + topIndex;
                if (idx >= 0 && idx < items.size()) {
                    BaseItem item = itemAt(idx);
                    if (item.isSelected()) {
                        // A second tap on the already selected non-focusable row acts like the
                        // select key. Focusable rows get the pointer in onPress instead.
                        if (!item.isFocusable() && selectedIndex == idx) {
                            // select key
                            onKey(KeyEvent.KEYCODE_DPAD_CENTER);
                        }
                        view.postInvalidate();
                    }
                }
            }
        }
        // Every release ends a drag scroll and drops the pending key action, whether or not it hit
        // a row.
        scrolling = false;
        pendingEvent = null;
    }

    /**
     * Sets the bounds of this panel and triggers a bitmap rebuild.
     *
     * @param x      x position
     * @param y      y position
     * @param width  width
     * @param height height
     */
    public final void setBounds(int x, int y, int width, int height) {
        // Every field read by draw changes under the exclusive lock, so draw, which only tries the
        // lock, never sees half-set bounds.
        lock.lockExclusive();
        try {
            bounds.left = x;
            bounds.top = y;
            bounds.width = width;
            bounds.height = height;
            // visibleRows must be current before the rebuild, because the scrollbar decision and
            // the bitmap widths depend on it.
            updateVisibleRows();
            rebuildBitmaps();
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void draw(Canvas canvas) {
        // The drawing thread never blocks. While the state is being changed, the last buffer is
        // shown, or nothing at all without buffering.
        if (!lock.tryLock()) {
            if (bufferEnabled) {
                canvas.drawBitmap(bufferBitmap, bounds.left, bounds.top, null);
            }
            return;
        }

        try {
            // With buffering, the content is only repainted after needsRedraw was set; otherwise
            // the previous buffer is copied.
            if (bufferEnabled && !this.needsRedraw) {
                canvas.drawBitmap(bufferBitmap, bounds.left, bounds.top, null);
            } else {
                Canvas drawCanvas;
                if (bufferEnabled) {
                    drawCanvas = bufferCanvas;
                } else {
                    drawCanvas = canvas;
                }

                // backgroundBitmap must match the current non-opaque color; setColor rebuilds it.
                if ((color & 0xFF000000) != -16777216) {
                    drawCanvas.drawBitmap(backgroundBitmap, bounds.left, bounds.top, null);
                } else {
                    paint.setColor(color);
                    drawCanvas.drawRect(bounds.left, bounds.top, (bounds.left + bounds.width),
                            (bounds.top + bounds.height), paint);
                }

                int startY = bounds.top + 1;
                int availableHeight = bounds.height - 2;
                int overflowCount = items.size() - visibleRows;
                int scrollbarOffset = 0;

                if (overflowCount > 0) {
                    scrollbarOffset = 7;
                    int trackX = bounds.left + bounds.width - scrollbarOffset;
                    // This must stay the same formula as in rebuildScrollBitmaps, so that the
                    // thumb position fits the thumb bitmap height.
                    int thumbHeight = visibleRows * availableHeight / items.size();
                    if (thumbHeight < 6) {
                        thumbHeight = 6;
                    }
                    int trackY = bounds.top + 1;

                    if (scrollTrack == null) {
                        paint.setColor(0x7F7F7F7F);
                        drawCanvas.drawRect(trackX, trackY, trackX + 6,
                                trackY + availableHeight, paint);
                    } else {
                        drawCanvas.drawBitmap(scrollTrack, trackX, trackY, null);
                    }

                    // The thumb moves through the free track space as topIndex runs from 0 to
                    // overflowCount. A positive itemOffset shifts it back by the fraction of a row
                    // already scrolled. For example, a track of 100, thumb 25, overflowCount 15
                    // and topIndex 6 give 101 + 6 * 75 / 15 = 131. Multiplying before dividing
                    // keeps integer precision.
                    int thumbY = trackY + (topIndex * (availableHeight - thumbHeight)
                            / overflowCount - itemOffset * (availableHeight - thumbHeight)
                            / (overflowCount * rowHeight));

                    if (scrollThumb == null) {
                        paint.setColor(0);
                        drawCanvas.drawRect(trackX, thumbY, trackX + 6, thumbY + thumbHeight, paint);
                        paint.setColor(0xFFFFFF);
                        drawCanvas.drawRect(trackX, thumbY + 1, trackX + 6,
                                thumbY + 1 + thumbHeight - 2, paint);
                    } else {
                        drawCanvas.drawBitmap(scrollThumb, trackX, thumbY, null);
                    }
                }

                // The whole cached column is shifted up by topIndex rows and down by itemOffset;
                // the clip shows only the part inside the bounds.
                if (cacheAllRows) {
                    int drawX = bounds.left;
                    int rowOffset = bounds.top + itemOffset - topIndex * rowHeight;
                    // This save is balanced by the restore after the if/else, which both branches
                    // share.
                    drawCanvas.save();
                    drawCanvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width,
                            bounds.top + bounds.height);
                    drawCanvas.drawBitmap(rowsBitmap, drawX, rowOffset, null);
                } else {
                    int usableHeight = bounds.height - 2;
                    // One extra row is drawn when a partial row fits below the last full one.
                    int visibleItems = visibleRows + (usableHeight % rowHeight == 0 ? 0 : 1);
                    int startIndex = topIndex;

                    // A positive itemOffset slides the rows down and uncovers part of the row
                    // above topIndex, so drawing starts one row earlier.
                    if (startIndex > 0 && itemOffset > 0) {
                        startIndex--;
                        startY -= rowHeight;
                    }

                    drawCanvas.save();
                    drawCanvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width,
                            bounds.top + bounds.height);
                    int currentY = startY + itemOffset;

                    // Up to visibleItems + 1 rows are drawn, so that the row pushed in by
                    // itemOffset is covered; the clip trims whatever reaches past the bounds.
                    for (int i = startIndex; i < items.size() && i <= startIndex + visibleItems; i++) {
                        BaseItem item = itemAt(i);
                        boolean isSelected = selectedIndex == i;

                        if (isSelected) {
                            if (highlightBitmap != null) {
                                drawCanvas.drawBitmap(highlightBitmap, bounds.left + 1, currentY, null);
                            } else {
                                paint.setColor(0xFFFFFF);
                                drawCanvas.drawRect(bounds.left + 1, currentY,
                                        (bounds.left + 1 + bounds.width - 2 - scrollbarOffset),
                                        (currentY + rowHeight), paint);
                            }
                        }

                        item.draw(drawCanvas, bounds.left + 1, currentY,
                                bounds.width - 2 - scrollbarOffset, rowHeight, columnWidths, isSelected);
                        currentY += rowHeight;
                    }
                }

                drawCanvas.restore();
                if (bufferEnabled) {
                    // The flag is cleared only after the buffer has been fully repainted, and the
                    // result is then copied to the screen.
                    needsRedraw = false;
                    canvas.drawBitmap(bufferBitmap, bounds.left, bounds.top, null);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends an item to the list.
     *
     * @param baseitem the item to add
     */
    public final void addItem(BaseItem baseitem) {
        lock.lockExclusive();
        try {
            items.addElement(baseitem);
            // An appended item never moves the selection, but the view may need to scroll to keep
            // it inside the visible rows.
            if (selectedIndex >= 0) {
                scrollToItem(selectedIndex);
            }
            needsRedraw = true;
        } finally {
            lock.unlock();
        }
        // Only the scrollbar and highlight art are rebuilt; the cached rows bitmap is redrawn only
        // on a layout pass.
        rebuildScrollBitmaps();
    }

    /**
     * Inserts an item at the given index.
     *
     * @param baseitem the item to insert
     * @param i        the zero-based insertion index
     */
    public final void insertItem(BaseItem baseitem, int i) {
        lock.lockExclusive();
        try {
            items.insertElementAt(baseitem, i);
            // Inserting at or before the selected row shifts it down, so the same item stays
            // selected. For example, selection 3 with an insert at 2 becomes 4. With no selection,
            // -1 is never reached by a valid index.
            if (i <= selectedIndex) {
                selectedIndex++;
            }
            if (selectedIndex >= 0) {
                scrollToItem(selectedIndex);
            }
            needsRedraw = true;
        } finally {
            lock.unlock();
        }
        rebuildScrollBitmaps();
    }

    /**
     * Processes a key action.
     *
     * @param timedaction the action to process
     */
    protected void handleKeyEvent(TimedAction timedaction) {
        lock.lockExclusive();
        boolean repaint = false;
        try {
            boolean consumed = false;
            // The selected item sees the action first. If it marks the action consumed, list
            // navigation is skipped.
            if (selectedIndex >= 0) {
                itemAt(selectedIndex).onAction(timedaction);
                consumed = timedaction.consumed;
                repaint = timedaction.consumed;
            }
            if (!consumed) {
                switch (timedaction.type) {
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        // up
                        itemOffset = 0;
                        // The up key first clears any sub-row drag offset, so topIndex lines up
                        // with whole rows.
                        boolean foundSelectable = false;
                        if (selectable) {
                            // The search starts just above the selection, or, with no selection,
                            // at the last visible row capped at the list end. It goes no further
                            // than one row above the view. For example, topIndex 5 and visibleRows
                            // 4 with no selection check rows 8 down to 4.
                            int i = (selectedIndex != -1 ? selectedIndex : Math.min(topIndex + visibleRows, items
                                    .size())) - 1;
                            while (i >= (topIndex - 1) && i >= 0) {
                                if (itemAt(i).isSelected()) {
                                    selectedIndex = i;
                                    scrollToItem(selectedIndex);
                                    foundSelectable = true;
                                    break;
                                }
                                i--;
                            }
                        }
                        // When no selectable row was in reach, the view scrolls by one row and the
                        // selection is kept. At the top, with wrap-around, it jumps to the last
                        // page and selects its last selectable row.
                        if (!foundSelectable) {
                            if (topIndex > 0) {
                                topIndex--;
                            } else if (wrapAround) {
                                int j = items.size() - visibleRows;
                                // When every item fits, items.size() - visibleRows is negative,
                                // and topIndex is clamped to 0.
                                topIndex = j >= 0 ? j : 0;
                                if (selectable) {
                                    for (int idx = items.size() - 1; idx >= topIndex; idx--) {
                                        if (itemAt(idx).isSelected()) {
                                            selectedIndex = idx;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        timedaction.consumed = true;
                        timedaction.handled = true;
                        repaint = true;
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        // down
                        itemOffset = 0;
                        // maxTop is 0 or negative when all items fit, so the view never scrolls
                        // down in that case.
                        int maxTop = items.size() - visibleRows;
                        boolean foundSelectableDown = false;
                        if (selectable) {
                            int startIdx;
                            if (selectedIndex != -1) {
                                startIdx = selectedIndex + 1;
                            } else {
                                startIdx = topIndex - 1 + 1;
                            }
                            // The search reaches topIndex + visibleRows, the first row below the
                            // view; anything farther down is reached by scrolling one row at a
                            // time.
                            for (int k = startIdx; k <= topIndex + visibleRows && k < items.size(); k++) {
                                if (itemAt(k).isSelected()) {
                                    selectedIndex = k;
                                    scrollToItem(selectedIndex);
                                    foundSelectableDown = true;
                                    break;
                                }
                            }
                        }
                        if (!foundSelectableDown) {
                            if (topIndex < maxTop) {
                                topIndex++;
                            } else if (wrapAround) {
                                // Wrapping goes to the top and selects the first selectable row
                                // within the first page, if there is one.
                                topIndex = 0;
                                if (selectable) {
                                    for (int l = 0; l < visibleRows && l < items.size(); l++) {
                                        if (itemAt(l).isSelected()) {
                                            selectedIndex = l;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        timedaction.consumed = true;
                        timedaction.handled = true;
                        repaint = true;
                        break;
                    }
                }
            }
            // An action that changed nothing keeps a redraw that an earlier change asked for.
            needsRedraw |= repaint;
        } finally {
            lock.unlock();
        }
        // The invalidate is posted only after the lock has been released.
        if (repaint) {
            view.postInvalidate();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            pendingEvent = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKey(int i) {
        // The action is kept in pendingEvent so that onKeyReleased, onPause, setActive and
        // onRelease can drop it. The local copy is used because the volatile field may be reset
        // meanwhile.
        pendingEvent = new TimedAction(this, i);
        TimedAction timedaction = pendingEvent;
        if (timedaction != null) {
            handleKeyEvent(timedaction);
        }
        return timedaction.consumed;
    }

    /**
     * Sets the background color of this panel.
     *
     * @param i the ARGB color value
     */
    public final void setColor(int i) {
        lock.lockExclusive();
        try {
            this.color = i;
            // The bitmaps in the old color are dropped and, once the panel has a size, built anew.
            // The buffer is kept for draw to show meanwhile, and is repainted in the new color.
            backgroundBitmap = null;
            rowsBitmap = null;
            if (bounds.width > 0 && bounds.height > 0) {
                rebuildBitmaps();
            }
            needsRedraw = true;
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResize(int width, int height) {
        // The panel is sized to its content. When taller than the available space, it is cut to
        // whole rows plus the 2-pixel border. For example, 300 available and rowHeight 40 give 40
        // * (298 / 40) + 2 = 282.
        topIndex = 0;
        bounds.width = computeWidth();
        bounds.height = computeHeight();
        if (bounds.height > getAvailableHeight()) {
            int j = computeRowHeight();
            bounds.height = j * ((getAvailableHeight() - 2) / j) + 2;
        }
        // The panel is centred horizontally in the view and vertically in the available height,
        // offset by origin, and below the title bar when there is a title.
        bounds.left = (view.getViewWidth() - bounds.width) / 2 + origin.x;
        bounds.top = (getAvailableHeight() - bounds.height) / 2 + origin.y + (title == null ? 0 : PanelView.barHeight);
        for (int c = 0; c < columnWidths.length; c++) {
            setColumnWidth(c, measureColumn(c));
        }
        // Column widths and row height are set before the rebuild, because the cached rows are
        // drawn with them.
        setRowHeight(computeRowHeight());
        rebuildBitmaps();
        // An existing selection is scrolled into view; otherwise the first selectable row is
        // chosen.
        if (selectedIndex != -1) {
            scrollToItem(selectedIndex);
        } else {
            selectFirstSelectable();
        }
        needsRedraw = true;
    }

    /**
     * Removes the item at the specified index.
     *
     * @param i the zero-based index of the item to remove
     */
    public final void removeItem(int i) {
        lock.lockExclusive();
        try {
            items.removeElementAt(i);
            // Removing a row above the selection keeps the same item selected; removing the
            // selected row clears the selection.
            if (i < selectedIndex) {
                selectedIndex--;
            } else if (i == selectedIndex) {
                selectedIndex = -1;
            }
            // When the removal leaves the last page one row short, the view steps back a single
            // row.
            if (topIndex > 0 && items.size() - topIndex < visibleRows) {
                topIndex--;
            }
            if (selectedIndex >= 0) {
                scrollToItem(selectedIndex);
            }
            // Once everything fits, the drag state and sub-row offset are reset, since nothing is
            // left to scroll.
            if (visibleRows >= items.size()) {
                itemOffset = 0;
                scrolling = false;
                dragging = false;
            }
            needsRedraw = true;
        } finally {
            lock.unlock();
        }
        rebuildScrollBitmaps();
    }

    /** {@inheritDoc} */
    @Override
    public void onPress(int i, int j) {
        Rect2 contentBounds = new Rect2(bounds.left + 1, bounds.top + 1, bounds.width - 2, bounds.height - 2);
        if (items.size() - visibleRows > 0) {
            contentBounds.width -= 7;
        }
        if (contains(i, j, contentBounds)) {
            // dragging records that the press began inside the content, and onMove acts only while
            // it is set.
            dragging = true;
            if (selectable) {
                int idx = topIndex + (j - contentBounds.top - itemOffset + rowHeight) / rowHeight - 1;
                if (idx >= 0 && idx < items.size()) {
                    BaseItem item = itemAt(idx);
                    if (item.isSelected()) {
                        boolean idxChanged = false;
                        lock.lockExclusive();
                        try {
                            if (selectedIndex != idx) {
                                idxChanged = true;
                            }
                            selectedIndex = idx;
                        } finally {
                            lock.unlock();
                        }
                        // The first tap on a row only selects it. A further tap on an already
                        // selected focusable row passes the x position, relative to the content's
                        // left edge, to the item.
                        if (item.isFocusable() && !idxChanged) {
                            item.onPointer(i - contentBounds.left);
                        }
                        needsRedraw = true;
                        view.postInvalidate();
                    }
                }
            }
        } else {
            dragging = false;
        }
        // Every press starts as a possible tap, not as a scroll.
        scrolling = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onMove(int i, int j) {
        if (dragging) {
            int maxTop = items.size() - visibleRows;
            if (!scrolling) {
                Point ptouch = view.getTouchPoint();
                // In a selectable list, vertical movement within 10 dp of the touch-down point
                // still counts as a tap. With density 2 that is 20 pixels.
                if (selectable && !(Math.abs(j - ptouch.y) > 10.0F * context.density)) {
                    return;
                }
                // When nothing overflows there is nothing to scroll, so a drag only cancels the
                // selection.
                if (maxTop <= 0) {
                    boolean selectionChanged = false;
                    lock.lockExclusive();
                    try {
                        if (selectedIndex != -1) {
                            selectionChanged = true;
                            needsRedraw = true;
                        }
                        selectedIndex = -1;
                    } finally {
                        lock.unlock();
                    }
                    if (selectionChanged) {
                        view.postInvalidate();
                    }
                    return;
                }
                // Scrolling starts by clearing the selection and anchoring at the touch-down
                // point, so the first delta covers all movement since the press.
                lock.lockExclusive();
                try {
                    selectedIndex = -1;
                    dragAnchor.x = ptouch.x;
                    dragAnchor.y = ptouch.y;
                    scrolling = true;
                } finally {
                    lock.unlock();
                }
            }
            // The drag delta plus the existing sub-row offset is split into whole rows and a
            // remainder. For example, rowHeight 20, offset 5 and yDelta 37 give 42, that is 2 rows
            // up from topIndex with a remainder of 2. Java's % keeps the sign, so dragging up
            // gives a negative remainder.
            int yDelta = j - dragAnchor.y;
            int totalDrag = yDelta + itemOffset;
            int scrolledRows = totalDrag / rowHeight;
            int remainder = totalDrag % rowHeight;
            int newTop = topIndex - scrolledRows;
            // At the top, no positive offset is allowed, so no gap can open above the first row.
            if (newTop < 0) {
                newTop = 0;
                remainder = 0;
            }
            if (newTop == 0 && remainder > 0) {
                newTop = 0;
                remainder = 0;
            }
            // At the bottom, no negative offset is allowed, so no gap can open below the last row.
            if (newTop > maxTop) {
                newTop = maxTop;
                remainder = 0;
            }
            if (newTop == maxTop && remainder < 0) {
                newTop = maxTop;
                remainder = 0;
            }
            lock.lockExclusive();
            try {
                topIndex = newTop;
                itemOffset = remainder;
            } finally {
                lock.unlock();
            }
            // The anchor follows the pointer, so each move applies only the distance since the
            // previous one.
            dragAnchor.x = i;
            dragAnchor.y = j;
            needsRedraw = true;
            view.postInvalidate();
        }
    }

    /**
     * Returns the pixel width reserved for the specified column.
     *
     * @param column the zero-based column index
     * @return the column width
     */
    public final int getColumnWidth(int column) {
        lock.lock();
        try {
            return columnWidths[column];
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets the pixel width reserved for the specified column.
     *
     * @param column the zero-based column index
     * @param colW   the new column width
     */
    public final void setColumnWidth(int column, int colW) {
        lock.lockExclusive();
        try {
            columnWidths[column] = colW;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Measures the preferred pixel width for the specified column.
     *
     * @param column the zero-based column index
     * @return the measured width in pixels
     */
    public final int measureColumn(int column) {
        // This returns the widest item width in the column, and 0 for an empty list.
        int maxW = 0;
        lock.lock();
        try {
            for (int i = 0; i < items.size(); i++) {
                int w = itemAt(i).measureItem(column);
                if (w > maxW) {
                    maxW = w;
                }
            }
            return maxW;
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onMenu() {
        // The bottom bar is shown only when both the side item and the centre item exist.
        if (sideItem != null && centerItem != null) {
            view.setBottomBarVisible(true);
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyReleased() {
        pendingEvent = null;
        return true;
    }

    /**
     * Sets the pixel height of each row.
     *
     * @param height the row height in pixels
     */
    public final void setRowHeight(int height) {
        // Only visibleRows is recomputed here. The highlight and the cached rows keep their old
        // height until the next rebuildBitmaps.
        lock.lockExclusive();
        try {
            rowHeight = height;
            updateVisibleRows();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Scrolls the viewport so that the specified item is visible.
     *
     * @param index the item index to scroll to
     */
    protected final void scrollToItem(int index) {
        // This scrolls as little as possible: a row above the view becomes the top row, and a row
        // below it becomes the bottom row. For example, topIndex 2, visibleRows 5 and index 9 give
        // diff 3 and topIndex 5. itemOffset is left unchanged.
        if (topIndex > index) {
            topIndex = index;
        } else {
            int diff = index - (topIndex + visibleRows - 1);
            if (diff > 0) {
                topIndex += diff;
            }
        }
    }

    /**
     * Enables double-buffered off-screen drawing for this list.
     */
    public final void enableBuffer() {
        // The buffer is allocated at the current bounds size, and Android rejects bitmaps of zero
        // width or height, so the bounds must already be set.
        bufferEnabled = true;
        rebuildBitmaps();
    }

    /**
     * Enables row caching (pre-renders all rows to a bitmap).
     */
    public final void enableRowCache() {
        // Nothing is rebuilt here; the cache is created at the next rebuildBitmaps.
        cacheAllRows = true;
    }

    /**
     * Resets the origin and recalculates the centred layout from the current
     * content size, then rebuilds the cached bitmaps and refreshes the panel.
     */
    public final void resetLayout() {
        // Like onResize, but the origin offset is reset first, and refresh then throws the current
        // selection away in favour of the first selectable row.
        topIndex = 0;
        origin.x = 0;
        origin.y = 0;
        bounds.width = computeWidth();
        bounds.height = computeHeight();
        if (bounds.height > getAvailableHeight()) {
            int rh = computeRowHeight();
            bounds.height = rh * ((getAvailableHeight() - 2) / rh) + 2;
        }
        bounds.left = (view.getViewWidth() - bounds.width) / 2 + origin.x;
        bounds.top = (getAvailableHeight() - bounds.height) / 2 + origin.y + (title == null ? 0 : PanelView.barHeight);
        for (int i = 0; i < columnWidths.length; i++) {
            setColumnWidth(i, measureColumn(i));
        }
        setRowHeight(computeRowHeight());
        rebuildBitmaps();
        refresh();
    }

    /**
     * Re-evaluates the selection, marks the panel for redraw and shows it in
     * the parent view.
     */
    public void refresh() {
        selectFirstSelectable();
        needsRedraw = true;
        view.setSidePanel(this);
    }

    /**
     * Selects the first selectable item in the list.
     */
    protected void selectFirstSelectable() {
        lock.lockExclusive();
        try {
            // The selection is cleared before the search, so a non-selectable list always ends
            // with -1. The early returns still release the lock through finally.
            selectedIndex = -1;
            pendingEvent = null;
            if (!selectable) {
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).isSelected()) {
                    selectedIndex = i;
                    scrollToItem(selectedIndex);
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Disables navigation wrap-around at list boundaries. */
    public final void disableWrap() {
        wrapAround = false;
    }

    /** Removes all items from this list. */
    public void clear() {
        lock.lockExclusive();
        try {
            // The scrollbar art keeps its values until the next layout pass or mutation.
            items.removeAllElements();
            selectedIndex = -1;
            topIndex = 0;
            itemOffset = 0;
            needsRedraw = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the currently selected item, or {@code null}.
     *
     * @return the selected {@link BaseItem}, or null
     */
    public final BaseItem getSelectedItem() {
        lock.lock();
        try {
            return selectedIndex == -1 ? null : (BaseItem) items.elementAt(selectedIndex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Computes the total content width needed by this panel.
     *
     * @return the computed pixel width
     */
    public final int computeWidth() {
        lock.lock();
        int w = 0;
        try {
            // The width is the sum of the column widths plus 7 for the scrollbar column. Any item
            // whose own width plus 7 is larger replaces it, and the 2-pixel border is added last.
            // For example, columns 40 and 60 give 107; an item of 120 makes it 127, so the result
            // is 129.
            for (int col = 0; col < columnWidths.length; col++) {
                w += measureColumn(col);
            }

            w += 7;

            for (int i = 0; i < items.size(); i++) {
                int itemW = itemAt(i).measureWidth() + 7;
                if (itemW > w) {
                    w = itemW;
                }
            }
        } finally {
            lock.unlock();
        }
        w += 2;
        return w;
    }

    /**
     * Computes the row height required by this panel.
     *
     * @return the computed row height in pixels
     */
    public final int computeRowHeight() {
        lock.lock();
        // Starting at 1 keeps the result positive for an empty list or zero-height items, since
        // rowHeight is used as a divisor.
        int h = 1;
        try {
            for (int i = 0; i < items.size(); i++) {
                int itemH = itemAt(i).measureHeight();
                if (itemH > h) {
                    h = itemH;
                }
            }
        } finally {
            lock.unlock();
        }
        return h;
    }

    /**
     * Computes the total content height required by this panel.
     *
     * @return the computed pixel height
     */
    public final int computeHeight() {
        lock.lock();
        int h;
        try {
            int rowHeight = computeRowHeight();
            // The height is all rows at the common row height plus the 2-pixel border, so an empty
            // list gives 2.
            h = rowHeight * items.size();
        } finally {
            lock.unlock();
        }
        h += 2;
        return h;
    }

    /**
     * Returns whether the list is currently in a drag-scroll operation.
     *
     * @return {@code true} if a drag scroll is active
     */
    public final boolean isScrolling() {
        return scrolling;
    }

    /**
     * Returns the item at the specified index.
     *
     * @param i the zero-based item index
     * @return the {@link BaseItem} at that index
     */
    public final BaseItem itemAt(int i) {
        // Vector.elementAt throws for an index outside 0 to size() - 1.
        return (BaseItem) items.elementAt(i);
    }

    /** {@inheritDoc} */
    @Override
    public final void onPause() {
        pendingEvent = null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onBack() {
        // A command fires only when exactly one of the side and centre items exists; with both or
        // neither, back is not handled.
        if (listener == null)
            return false;
        if (sideItem != null && centerItem == null) {
            listener.onItemClick(sideItem, view);
            return true;
        } else if (sideItem == null && centerItem != null) {
            listener.onItemClick(centerItem, view);
            return true;
        }
        return false;
    }
}
