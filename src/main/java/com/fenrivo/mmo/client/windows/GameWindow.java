/*
 * A window that shows paged grids of item icons. The constructor picks slot size and grid shape
 * from screen orientation and the GS mode. addBackground builds the background container. Each
 * setStorageItems call then lays out one grid, keyed by startRow, with the row/col cursor and
 * getNextItemPos. Fling gestures and the page controls move that grid's page index through
 * next/prev, which redraw it from the lists saved in the per-grid maps. addBackground must run
 * before setStorageItems, addSpace or paging, because they all add to background.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EmptyItem;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PageTab;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.ui.TextWidget;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.HashMap;

public class GameWindow implements Window {
    final ClientItemManager itemManager;
    final GameContext ctx;
    final V2d screenSize;
    private final UIWindowListener uiWindowListener;
    /**
     * Full, unpaged item id list for each grid, keyed by startRow; next/prev and the page controls
     * read it to count pages and redraw.
     */
    private final HashMap<Integer, ArrayList<Integer>> itemIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<Integer>> pricesByRow = new HashMap<>();
    private final HashMap<Integer, ArrayList<Integer>> valuesByRow = new HashMap<>();
    /**
     * Views currently on screen for each grid; setStorageItems removes them from background before
     * drawing a new page.
     */
    private final HashMap<Integer, ArrayList<ItemView>> storageItems = new HashMap<>();
    private final boolean vertical;
    private final int xNumIcons;
    private final int yNumIcons;
    /**
     * Zero-based current page for each grid. Its keys also tell fling whether a second grid
     * exists, and its size decides which grid texture is attached.
     */
    private final HashMap<Integer, Integer> page = new HashMap<>();
    private final HashMap<Integer, TextWidget> pageButtons = new HashMap<>();
    private final HashMap<Integer, PageTab> pageTabs = new HashMap<>();
    /**
     * emptySlots argument saved per grid, so paging redraws with the same value, including -1.
     */
    private final HashMap<Integer, Integer> allEmptySlots = new HashMap<>();
    int slotSize;
    /**
     * Page capacity: 20 by default, and the Omega branch of the constructor sets it to 15 in
     * portrait or 12 in landscape.
     */
    private int ITEMS_PER_PAGE = 20;
    /**
     * row and col form the layout cursor that getNextItemPos advances; setStorageItems and
     * addSpace reset it before use.
     */
    private int row = 0;
    private int col = 0;
    private int margin;
    /**
     * Stays -1 until the first setStorageItems call fixes it; addSpace and the Omega portrait page
     * controls position themselves from it.
     */
    private int spaceRow = -1;
    private Icon itemsGrid1;
    private Icon itemsGrid2;
    protected Button closeButton;
    private Icon background;

    public GameWindow(GameContext ctx, UIWindowListener uiWindowListener, ClientItemManager itemManager) {
        this.ctx = ctx;
        this.uiWindowListener = uiWindowListener;
        this.itemManager = itemManager;
        screenSize = ctx.getLayerManager().getScreenSize();
        // Paired with onWindowClosed in close, so each constructed window reports one open and,
        // once closed, one close.
        uiWindowListener.onWindowOpened();
        // Portrait when width is less than height; a square screen counts as landscape.
        vertical = screenSize.getX() < screenSize.getY();
        margin = uiWindowListener.getMargin();
        if (GS.isOmega()) {
            xNumIcons = vertical ? 5 : 3;
            yNumIcons = vertical ? 7 : 4;
            if (vertical) {
                ITEMS_PER_PAGE = 15;
                // Example with a 1080x1920 screen and margin 100: (1920-100)/7.3 gives 249, while
                // 1080/5.1 gives 211, which is smaller and is used.
                slotSize = (int) ((screenSize.getY() - margin) / 7.3);
                if (screenSize.getX() / 5.1 < slotSize) {
                    slotSize = (int) (screenSize.getX() / 5.1);
                }
            } else {
                ITEMS_PER_PAGE = 12;
                // Example with a 1920x1080 screen and margin 100: 1920/8.1 gives 237, then
                // (1080-100)/4.7 gives 208, which is smaller and wins.
                slotSize = (int) (screenSize.getX() / 8.1);
                if ((screenSize.getY() - margin) / 4.7 < slotSize) {
                    slotSize = (int) ((screenSize.getY() - margin) / 4.7);
                }
            }
        } else {
            xNumIcons = vertical ? 5 : 10;
            yNumIcons = vertical ? 9 : 5;
            // Outside Omega the listener's margin is replaced by a tenth of the screen height.
            margin = screenSize.getY() / 10;
            int slotX = screenSize.getX() / xNumIcons;
            int slotY = (screenSize.getY() - margin) / yNumIcons;
            // Example 1920x1080 landscape: margin 108, slotX 1920/10=192, slotY (1080-108)/5=194,
            // so slotSize is 192.
            slotSize = Math.min(slotX, slotY);
        }
    }

    @Override
    public void refresh() {
        // Refresh does not redraw; it closes the window.
        close();
    }

    @Override
    public void close() {
        // Removing background also takes every grid, icon and control added to it off the window
        // layer.
        ctx.getLayerManager().getWindowLayer().remove(background);
        uiWindowListener.onWindowClosed();
    }

    @Override
    public void fling(V2d direction, V2d position) {
        // Only swipes with more than 80 units of horizontal movement page a grid.
        if (Math.abs(direction.getX()) > 80) {
            int startRow = -1;
            // In Omega landscape the two grids sit side by side, so the screen half picks the
            // grid; the right half counts only if a grid with key 1 has been set.
            if (GS.isOmega() && !vertical) {
                if (position.getX() < screenSize.getX() / 2) startRow = 0;
                else if (page.containsKey(1)) {
                    startRow = 1;
                }
            } else {
                // Otherwise each grid is hit-tested against a box from its first view's cell to
                // the bottom-right cell of a full first page, offset by the background position.
                // If boxes overlap, the last matching key in HashMap order wins.
                for (int key : storageItems.keySet()) {
                    if (storageItems.get(key).size() > 0) {
                        V2d pos = storageItems.get(key).get(0).getSpriteModel().getPosition().toV2d();
                        pos = V2d.add(pos, background.getSpriteModel().getPosition());
                        float maxTop = pos.getY() + slotSize / 2.0F;

                        int firstPageItemsCount = Math.min(itemIds.get(key).size(), ITEMS_PER_PAGE);
                        // Example: key 2 with 13 items and 5 columns gives ceil(13/5)=3 rows, so
                        // lastRow is 5 and the bottom row index is 4.
                        int lastRow = key + (int) Math.ceil((float) firstPageItemsCount / xNumIcons);
                        V2d bottomRight = calculatePos(xNumIcons - 1, lastRow - 1, key);
                        bottomRight = V2d.add(bottomRight, background.getSpriteModel().getPosition());

                        float maxDown = bottomRight.getY() - slotSize / 2.0F;
                        float maxRight = bottomRight.getX() + slotSize / 2.0F;
                        float maxLeft = pos.getX() - slotSize / 2.0F;
                        if (position.getX() < maxRight && position.getX() > maxLeft && position.getY() < maxTop && position.getY() > maxDown) {
                            startRow = key;
                        }
                    }
                }
            }
            if (startRow != -1) {
                // A leftward swipe (negative x) goes forward, a rightward one goes back.
                if (direction.getX() < 0) next(startRow);
                else prev(startRow);
            }
        }
    }

    private void next(int startRow) {
        int currentPage = page.get(startRow);
        // Example: 45 items at 20 per page gives ceil(2.25)-1 = 2, so next on page 2 wraps to page
        // 0.
        int lastPage = (int) Math.ceil((float) itemIds.get(startRow).size() / ITEMS_PER_PAGE) - 1;
        if (currentPage >= lastPage)
            page.put(startRow, 0);
        else
            page.put(startRow, currentPage + 1);
        updatePageButton(startRow);
        // Redraws the grid from the saved lists; setStorageItems reads the page just stored to
        // choose the slice.
        setStorageItems(itemIds.get(startRow), pricesByRow.get(startRow), startRow, allEmptySlots.get(startRow), valuesByRow.get(startRow));
    }

    private void prev(int startRow) {
        int currentPage = page.get(startRow);
        int lastPage = (int) Math.ceil((float) itemIds.get(startRow).size() / ITEMS_PER_PAGE) - 1;
        // Moving back from page 0 wraps to the last page.
        if (currentPage > 0)
            page.put(startRow, currentPage - 1);
        else
            page.put(startRow, lastPage);
        updatePageButton(startRow);
        setStorageItems(itemIds.get(startRow), pricesByRow.get(startRow), startRow, allEmptySlots.get(startRow), valuesByRow.get(startRow));
    }

    void addBackground() {
        // Omega: background fills the screen minus the margin, shifted up by half the margin, and
        // the two grid textures are scaled from a 64-unit slot.
        if (GS.isOmega()) {
            background = new Icon(ctx, new TextureInfo(CommonPack.BACKGROUND));
            background.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), screenSize.getY() - margin));
            background.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() / 2 - margin / 2));
            // Example: slotSize 208 gives a scale of 3.25.
            double scale = slotSize / 64.0;
            itemsGrid1 = new Icon(ctx, new TextureInfo(vertical ? CommonPack.ITEMS_GRID_H : CommonPack.ITEMS_GRID_V));
            itemsGrid1.getSpriteModel().scale(scale);
            itemsGrid2 = new Icon(ctx, new TextureInfo(vertical ? CommonPack.ITEMS_GRID_H : CommonPack.ITEMS_GRID_V));
            itemsGrid2.getSpriteModel().scale(scale);
            if (vertical) {
                itemsGrid1.setPosition(new V2d(0, slotSize * 2));
                // In portrait the second grid texture sits four slots below the first.
                itemsGrid2.setPosition(new V2d(0, slotSize * 2 - slotSize * 4));
            } else {
                // In landscape the two grid textures sit 2.2 slots left and right of centre.
                itemsGrid1.setPosition(new V2d(-slotSize * 2.2, 0));
                itemsGrid2.setPosition(new V2d(slotSize * 2.2, 0));
            }
        } else {
            V2d center = V2d.div(screenSize, 2);
            // Outside Omega the background covers the screen plus 4 units and is centred.
            background = new Icon(ctx, new TextureInfo(CommonPack.BACKPACK), center, V2d.add(screenSize, 4));
            background.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));
            // The close button sits over the last column of row 0 (column 9 in landscape, 4 in
            // portrait), raised 0.8 of a slot.
            V2d buttonPos = new V2d(calculatePos(vertical ? 4 : 9, 0, 0));
            buttonPos.setY((int) (buttonPos.getY() + slotSize * 0.8));
            if (GS.isMMORTS())
                buttonPos.add(new V2d((int) (slotSize * 0.23), (int) (slotSize * 0.05)));
            closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), buttonPos, true);
            closeButton.setSize(new V2d((int) (slotSize * (GS.isMMORTS() ? 0.5 : 0.7))));
            // closeButtonClicked runs before close, so its code still sees the window on the
            // layer.
            closeButton.setOnClickListener(() -> {
                closeButtonClicked();
                close();
                return true;
            });
            background.add(closeButton);
        }
        // Added to the window layer; close removes this same object.
        ctx.getLayerManager().getWindowLayer().add(background);
    }

    void closeButtonClicked() {
    }

    /**
     * Positions of added playables are relative to background, as fling's offsetting by the
     * background position shows.
     */
    public void add(Playable playable) {
        background.add(playable);
    }

    public void remove(Playable playable) {
        background.remove(playable);
    }

    private V2d getNextItemPos(int startRow) {
        // When the cursor passes the last column it wraps to column 0 of the next row.
        if (col == xNumIcons) {
            col = 0;
            row++;
        }
        // Returns the current cell and then advances, so callers set row and col first.
        V2d pos = calculatePos(col, row, startRow);
        col++;
        return pos;
    }

    /**
     * Coordinates are relative to the background centre: x grows with col and y falls as row
     * grows.
     */
    private V2d calculatePos(int col, int row, int startRow) {
        V2d pos;
        if (GS.isOmega()) {
            if (vertical)
                pos = new V2d((col * slotSize - slotSize * 2), slotSize * 3 - slotSize * row);
            else {
                // Omega landscape grids are 4 rows tall, so row 4 folds back to row 0.
                if (row == yNumIcons)
                    row = 0;
                // Example with slotSize 200, col 1, row 1: grid 0 gives x -650+200=-450, and any
                // other grid gives 236+200=436. y is 300-200=100.
                pos = new V2d(-slotSize * (startRow != 0 ? -1.18 : 3.25) + col * slotSize, (int) (slotSize * 1.5 - slotSize * row));
            }
        } else {
            // Example landscape slotSize 192, col 0, row 0: x = -864, y = 384 - 57.6.
            pos = new V2d((col * slotSize - slotSize * (vertical ? 2.0 : 4.5)), slotSize * (vertical ? 4 : 2) - slotSize * row - slotSize * 0.3);
        }
        return pos;
    }

    public void setStorageItems(ArrayList<Integer> allItems, ArrayList<Integer> prices, int startRow, int emptySlots, ArrayList<Integer> values) {
        // The first call for a startRow starts it on page 0. The first new grid attaches
        // itemsGrid1 and the second itemsGrid2; outside Omega both are null.
        boolean newGrid = !page.containsKey(startRow);
        if (newGrid)
            page.put(startRow, 0);
        if (newGrid && page.size() == 1) {
            if (itemsGrid1 != null)
                background.add(itemsGrid1);
        } else if (newGrid && page.size() == 2) {
            if (itemsGrid2 != null)
                background.add(itemsGrid2);
        }

        allEmptySlots.put(startRow, emptySlots);
        ArrayList<Integer> items;
        ArrayList<Integer> currentPrices = null;
        ArrayList<Integer> currentValues = null;
        // Only the current page is sliced. Example: page 1 of 45 items at 20 per page copies
        // indexes 20 to 39. Non-null prices and values are read at the same indexes.
        if (allItems.size() > ITEMS_PER_PAGE) {
            items = new ArrayList<>();
            if (prices != null) currentPrices = new ArrayList<>();
            if (values != null) currentValues = new ArrayList<>();
            for (int i = page.get(startRow) * ITEMS_PER_PAGE; i < allItems.size() && i < (page.get(startRow) + 1) * ITEMS_PER_PAGE; i++) {
                items.add(allItems.get(i));
                if (prices != null)
                    currentPrices.add(prices.get(i));
                if (values != null)
                    currentValues.add(values.get(i));
            }
        } else {
            // A single-page list is used as is; page is reset to 0 near the end.
            items = allItems;
            currentPrices = prices;
            currentValues = values;
        }

        if (!storageItems.containsKey(startRow))
            storageItems.put(startRow, new ArrayList<>());
        else {
            for (int i = 0; i < storageItems.get(startRow).size(); i++) {
                background.remove(storageItems.get(startRow).get(i));
            }
            storageItems.get(startRow).clear();
        }
        // Saved so paging can rebuild this grid.
        itemIds.put(startRow, allItems);
        pricesByRow.put(startRow, prices);
        valuesByRow.put(startRow, values);

        // Omega landscape grids each start at row 0 and get their x offset from startRow; other
        // grids start at row startRow.
        row = (GS.isOmega() && !vertical) ? 0 : startRow;
        col = 0;
        // With -1, Omega fills the rest of the page (12 per page and 7 items gives 5), while other
        // modes draw no placeholders.
        if (emptySlots == -1)
            if (GS.isOmega())
                emptySlots = ITEMS_PER_PAGE - items.size();
            else
                emptySlots = 0;
        // Outside Omega, empty placeholders follow the items in the same loop, with the total
        // capped at one page.
        for (int i = 0; i < items.size() + (GS.isOmega() ? 0 : emptySlots) && i < ITEMS_PER_PAGE; i++) {
            V2d pos = getNextItemPos(startRow);

            ItemView itemView = i < items.size() ? new ItemView(ctx, itemManager.createItemById(items.get(i)), !GS.isOmega()) : new EmptyItem(ctx);
            itemView.setPosition(pos);
            itemView.resize(new V2d(GS.isMMORTS() ? (int) (slotSize * 0.95) : slotSize));
            // Views whose item id is -1 get no price, value or click handler.
            if (itemView.getItem().getId() != -1) {
                // i is page-local, matching the sliced currentPrices and currentValues.
                if (currentPrices != null) itemView.setPrice(currentPrices.get(i));
                if (currentValues != null) itemView.displayValue(currentValues.get(i));
                itemView.setItemContainer(item -> {
                    // Passes the view and grid key; getItemIdx turns these back into an index into
                    // the full list.
                    itemClicked(itemView, startRow);
                });
            }
            background.add(itemView);
            storageItems.get(startRow).add(itemView);
        }

        if (GS.isOmega()) {
            L.d("items = " + items.size() + " empty = " + emptySlots + " items_per_page = " + ITEMS_PER_PAGE);
            // Omega: cells beyond items plus emptySlots are filled with placeholders. Example: 12
            // per page, 5 items and emptySlots 3 give 4 unavailable; the cursor skips 3 cells and
            // fills cells 8 to 11.
            if (items.size() + emptySlots < ITEMS_PER_PAGE) {
                int spaceUnavailable = ITEMS_PER_PAGE - (items.size() + emptySlots);
                for (int i = 0; i < emptySlots; i++) getNextItemPos(startRow);
                for (int i = 0; i < spaceUnavailable; i++) {
                    V2d pos = getNextItemPos(startRow);
                    ItemView itemView = new EmptyItem(ctx);
                    itemView.setPosition(pos);
                    itemView.resize(new V2d(slotSize));
                    background.add(itemView);
                    storageItems.get(startRow).add(itemView);
                }
            }
        }
        col = 0;
        // Only the first call sets spaceRow. Outside Omega it is the row after that grid's last
        // drawn row.
        if (spaceRow == -1)
            if (GS.isOmega()) spaceRow = vertical ? 3 : 0;
            else
                spaceRow = row + 1;
        // Multi-page grids get paging controls; a single-page grid is reset to page 0 and any
        // existing control is refreshed.
        if (allItems.size() > ITEMS_PER_PAGE) {
            addPageButton(startRow);
        } else {
            page.put(startRow, 0);
            updatePageButton(startRow);
        }
    }

    public void setStorageItems(ArrayList<Integer> allItems, ArrayList<Integer> prices, int startRow, int emptySlots) {
        setStorageItems(allItems, prices, startRow, emptySlots, null);
    }

    /**
     * Empty here; each clickable item view calls it with its grid key.
     */
    void itemClicked(ItemView itemView, int storageId) {
    }

    /**
     * Places icon at column 0 of row startRow, or of spaceRow when startRow is 0, and returns the
     * row a following grid can start on. Example outside Omega: spaceRow 3 puts the icon on row 3
     * and returns 4. A null icon still advances the row.
     */
    int addSpace(Playable icon, int startRow) {
        row = (startRow > 0) ? startRow : spaceRow;
        if (icon != null) {
            V2d pos = getNextItemPos(startRow);
            if (GS.isOmega()) {
                // Omega pins the icon half a slot left of centre, and in landscape also 2.2 slots
                // down.
                pos.setX((int) (-slotSize * 0.5));
                if (!vertical) {
                    pos.setY((int) (-slotSize * 2.2));
                }
            }
            icon.getSpriteModel().setPosition(pos);
            background.add(icon);
        }
        // Omega landscape always returns 1, the key of the right-hand grid.
        return GS.isOmega() && !vertical ? 1 : ++row;
    }

    private void addPageButton(int startRow) {
        if (GS.isOmega()) {
            // Omega arrows and label are created once per grid; later page changes only update the
            // label text.
            if (!pageButtons.containsKey(startRow)) {
                Button prevPage = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 11));
                Button nextPage = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 9));
                int lastPage = (int) Math.ceil((float) itemIds.get(startRow).size() / ITEMS_PER_PAGE) - 1;
                // Integer addition happens before the concatenation, so page 0 of 3 reads "1/3".
                String pageStr = page.get(startRow) + 1 + "/" + (lastPage + 1);
                TextLabel pageLabel = new TextLabel(ctx, new TextInfo(pageStr, (int) (slotSize * 0.3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true));
                nextPage.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.4)));
                prevPage.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.4)));
                pageButtons.put(startRow, pageLabel);
                int yPos, xPos;
                if (vertical) {
                    if (startRow == 0) {
                        // In portrait, grid 0's controls sit slightly above the spaceRow line on
                        // the left, and other grids' controls sit slightly below it on the right.
                        yPos = (int) (slotSize*3 - slotSize*spaceRow + slotSize*0.3);
                        xPos = (int) (-slotSize * 1.2);
                    } else {
                        yPos = (int) (slotSize*3 - slotSize * spaceRow - slotSize * 0.3);
                        xPos = (int) (slotSize * 2.2);
                    }
                } else {
                    yPos = (int) (-slotSize * 2.2);
                    if (startRow == 0) xPos = (int) (-slotSize * 1.7);
                    else xPos = (int) (slotSize * 2.7);
                }
                nextPage.setPosition(new V2d(xPos, yPos));
                // The label is 0.45 of a slot left of the next arrow, and the previous arrow is a
                // full slot left of it.
                pageLabel.getSpriteModel().setPosition(V2f.add(nextPage.getSpriteModel().getPosition(), (int) (-slotSize * 0.45), 0.0F));
                prevPage.setPosition(V2d.add(nextPage.getSpriteModel().getPosition(), -slotSize, 0));
                background.add(prevPage);
                background.add(pageLabel);
                background.add(nextPage);
                prevPage.setOnClickListener(() -> {
                    prev(startRow);
                    return true;
                });
                nextPage.setOnClickListener(() -> {
                    next(startRow);
                    return true;
                });
            }
        } else { //Non-omega
            // Outside Omega one PageTab per grid is placed above column 2 of its first row,
            // shifted 2.5 slots right in landscape.
            if (!pageTabs.containsKey(startRow)) {
                int pages = (int) Math.ceil((float) itemIds.get(startRow).size() / ITEMS_PER_PAGE);
                V2d rowPos = calculatePos(2, startRow, startRow);
                V2d pos = new V2d(rowPos.getX() + (vertical ? 0 : slotSize * 2.5), rowPos.getY() + slotSize * 0.7);
                PageTab pageTab = new PageTab(ctx, pos, (slotSize / (GS.isMMORTS() ? 3 : 4)), pages, 0,
                        () -> {
                            next(startRow);
                            return true;
                        },
                        () -> {
                            prev(startRow);
                            return true;
                        });
                background.add(pageTab);
                pageTabs.put(startRow, pageTab);
            }
            // Syncs the tab with the current page even when it already existed.
            updatePageButton(startRow);
        }
    }

    private void updatePageButton(int startRow) {
        if (GS.isOmega()) {
            if (pageButtons.containsKey(startRow)) {
                // Rebuilds the same "page/total" text as addPageButton.
                int lastPage = (int) Math.ceil((float) itemIds.get(startRow).size() / ITEMS_PER_PAGE) - 1;
                String lab = page.get(startRow) + 1 + "/" + (lastPage + 1);
                pageButtons.get(startRow).setText(lab);
            }
        } else { //Non-omega
            if (pageTabs.containsKey(startRow)) {
                // Passes the page count, not the last page index.
                int count = (int) Math.ceil((float) itemIds.get(startRow).size() / ITEMS_PER_PAGE);
                pageTabs.get(startRow).setPage(page.get(startRow), count);
            }
        }
    }

    /**
     * Example: page 2 at 20 per page with the view at position 3 gives 43. A view not in the list
     * makes indexOf return -1, giving one less than the page start.
     */
    protected int getItemIdx(ItemView itemView, int startRow) {
        return page.get(startRow) * ITEMS_PER_PAGE + storageItems.get(startRow)
                .indexOf(itemView);
    }
}
