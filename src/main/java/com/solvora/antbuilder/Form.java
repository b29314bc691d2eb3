/*
 * Form keeps a map from cell keys to Item records, each holding a component's grid cell, spans,
 * weights, internal padding, fill and anchor. The add methods only record or replace entries and
 * mark the layout invalid. The real Swing children are rebuilt from that map the next time the
 * panel is measured or painted, with each Item turned into GridBagConstraints. Every map access
 * and each rebuild lock on the map itself.
 */
package com.solvora.antbuilder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * <p>A general-purpose form panel backed by a {@link GridBagLayout}. Components are placed at a row and
 * column; {@link #addRow(Component, Component, int, Component)} appends a label/field/suffix row below
 * the last used row. Placing a component in an occupied cell replaces the previous one.</p>
 * <p>The actual layout is rebuilt lazily, whenever the form is measured or painted after a change.</p>
 */
@SuppressWarnings("serial")
public class Form extends JPanel
{
    public enum Anchor
    {
        CENTER,
        NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST
    }

    public enum Sizing
    {
        NONE, WIDTH, HEIGHT, BOTH
    }

    public Form()
    {
        // Insets are top, left, bottom, right, so each cell gets 1 pixel above and below and 3
        // pixels on its left.
        this(new Insets(1, 3, 1, 0));
    }

    public Form(final Insets padding)
    {
        // The layout is installed after the super call because the final field cannot be used as
        // the constructor argument.
        super(null);
        layout = new GridBagLayout();
        setLayout(layout);
        // These insets stay on the shared constraints object across all rebuilds, since no later
        // step overwrites them.
        constraints.insets = padding;
    }

    public void addRow(final Component label, final Component field)
    {
        addRow(label, field, null);
    }

    public void addRow(final Component field)
    {
        addRow(null, field, null);
    }

    public void addRow(final Component label, final Component field, final Component suffix)
    {
        addRow(label, field, 1, suffix);
    }

    public void addRow(final Component label, final Component field, final int span,
            final Component suffix)
    {
        // The row is read once because each add below raises autoRow, so reading it again would
        // push the field and suffix onto the next row.
        final int row = autoRow;
        if (label != null)
            add(row, 0, label, 0d, 0d, 1, 1, 0, 0, Sizing.NONE, Anchor.WEST);
        // The field takes all horizontal weight and stretches to fill its width. On an empty form,
        // addRow(label, field) puts the label at 0/0 and the field at 0/1, and leaves autoRow at
        // 1.
        add(row, 1, field, 1d, 0d, 1, span, 0, 0, Sizing.WIDTH, Anchor.WEST);
        if (suffix != null)
            add(row, 2, suffix, 0d, 0d, 1, 1, 0, 0, Sizing.NONE, Anchor.WEST);
    }

    public void add(final int row, final int col, final Component item)
    {
        // Defaults to horizontal weight 1 and vertical weight 0, with one cell, width fill and
        // west anchor.
        add(row, col, item, 1d, 0d);
    }

    public void add(final int row, final int col, final Component item,
            final double weightx, final double weighty)
    {
        add(row, col, item, weightx, weighty, 1, 1);
    }

    public void add(final int row, final int col, final Component item,
            final double weightx, final double weighty, final int rowSpan, final int colSpan)
    {
        add(row, col, item, weightx, weighty, rowSpan, colSpan, 0, 0, Sizing.WIDTH, Anchor.WEST);
    }

    public void add(final int row, final int col, final Component item,
            final double weightx, final double weighty,
            final int rowSpan, final int colSpan, final int extrax, final int extray,
            final Sizing sizing, final Anchor anchor)
    {
        synchronized (content)
        {
            // The key is the top-left cell only, so a second add at the same row and column
            // replaces the earlier Item. The old component leaves the panel at the next rebuild.
            content.put(
                    toID(row, col),
                    new Item(item, row, col, rowSpan, colSpan, weightx, weighty, extrax, extray,
                            sizing, anchor));
            // autoRow never goes down. An add at row 4 while it is 2 moves it to 5, and a later
            // add at row 0 leaves it at 5.
            autoRow = Math.max(row + 1, autoRow);
            invalid = true;
        }
    }

    @Override
    public Dimension getMinimumSize()
    {
        rebuildLayout();
        return super.getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize()
    {
        // The preferred size is the minimum size, and the layout is rebuilt on the way through
        // getMinimumSize.
        return getMinimumSize();
    }

    public void clear()
    {
        synchronized (content)
        {
            // Clearing an empty form forces no rebuild. autoRow is not reset, so rows added
            // afterwards continue below the old last row.
            if (!content.isEmpty())
            {
                content.clear();
                invalid = true;
            }
        }
    }

    @Override
    public void remove(final Component item)
    {
        // Only the first entry holding this exact instance is dropped from the map. The Swing
        // child itself stays until the next rebuild.
        synchronized (content)
        {
            String toBeRemoved = null;
            for (final Map.Entry<String, Item> e : content.entrySet())
            {
                if (e.getValue().item == item)
                {
                    toBeRemoved = e.getKey();
                    break;
                }
            }

            if (toBeRemoved != null)
            {
                content.remove(toBeRemoved);
                invalid = true;
            }
        }
    }

    @Override
    public void paintComponent(final Graphics g)
    {
        rebuildLayout();
        super.paintComponent(g);
    }

    private void rebuildLayout()
    {
        // Only the flag is checked outside the lock; it is reset under the lock, so a change made
        // while a rebuild is running sets it again for the next rebuild.
        if (invalid)
        {
            synchronized (content)
            {
                // Every child is removed first, so components replaced or removed from the map
                // disappear. The entries are then re-added in the map's iteration order.
                removeAll();
                final List<Item> items = new ArrayList<Item>();
                for (final Item item : content.values())
                {
                    items.add(item);
                }
                for (final Item item : items)
                {
                    // All per-item constraint fields are overwritten for each item, so values
                    // never carry over from the previous component.
                    constraints.gridx = item.col;
                    constraints.gridy = item.row;
                    constraints.gridwidth = item.colSpan;
                    constraints.gridheight = item.rowSpan;

                    switch (item.sizing)
                    {
                        case NONE:
                            constraints.fill = GridBagConstraints.NONE;
                            break;
                        case WIDTH:
                            constraints.fill = GridBagConstraints.HORIZONTAL;
                            break;
                        case HEIGHT:
                            constraints.fill = GridBagConstraints.VERTICAL;
                            break;
                        case BOTH:
                            constraints.fill = GridBagConstraints.BOTH;
                            break;
                    }

                    switch (item.anchor)
                    {
                        // The compass names map to orientation-relative constants, so in a
                        // right-to-left orientation WEST aligns to the right.
                        case CENTER:
                            constraints.anchor = GridBagConstraints.CENTER;
                            break;
                        case NORTH:
                            constraints.anchor = GridBagConstraints.PAGE_START;
                            break;
                        case NORTHEAST:
                            constraints.anchor = GridBagConstraints.FIRST_LINE_END;
                            break;
                        case EAST:
                            constraints.anchor = GridBagConstraints.LINE_END;
                            break;
                        case SOUTHEAST:
                            constraints.anchor = GridBagConstraints.LAST_LINE_END;
                            break;
                        case SOUTH:
                            constraints.anchor = GridBagConstraints.PAGE_END;
                            break;
                        case SOUTHWEST:
                            constraints.anchor = GridBagConstraints.LAST_LINE_START;
                            break;
                        case WEST:
                            constraints.anchor = GridBagConstraints.LINE_START;
                            break;
                        case NORTHWEST:
                            constraints.anchor = GridBagConstraints.FIRST_LINE_START;
                            break;
                    }

                    constraints.weightx = item.weightx;
                    constraints.weighty = item.weighty;

                    constraints.ipadx = item.extrax;
                    constraints.ipady = item.extray;

                    // setConstraints keeps its own copy, which is why one constraints object can
                    // be reused for every item.
                    layout.setConstraints(item.item, constraints);

                    // This single-argument call is the inherited Container.add, and it picks up
                    // the constraints set just above.
                    add(item.item);
                }
                // The flag is cleared only after every item has been added again, while the lock
                // is still held.
                invalid = false;
            }
        }
    }

    /**
     * An immutable placement record. The row and column here always match its map key.
     */
    private static class Item
    {
        private final Component item;
        private final int row;
        private final int col;
        private final int rowSpan;
        private final int colSpan;
        private final int extrax;
        private final int extray;
        private final double weightx;
        private final double weighty;
        private final Sizing sizing;
        private final Anchor anchor;

        Item(final Component item,
                final int row, final int col,
                final int rowSpan, final int colSpan,
                final double weightx, final double weighty,
                final int extrax, final int extray,
                final Sizing sizing, final Anchor anchor)
        {
            this.item = item;
            this.row = row;
            this.col = col;
            this.rowSpan = rowSpan;
            this.colSpan = colSpan;
            this.weightx = weightx;
            this.weighty = weighty;
            this.extrax = extrax;
            this.extray = extray;
            this.sizing = sizing;
            this.anchor = anchor;
        }
    }

    /**
     * Row 2, column 1 gives the key "2/1".
     */
    private static String toID(final int row, final int col)
    {
        return row + "/" + col;
    }

    /**
     * The next row that addRow fills. It always lies below the lowest row used so far.
     */
    private int autoRow = 0;
    /**
     * Starts false, and add, clear and remove set it to true.
     */
    private boolean invalid;
    private final GridBagLayout layout;
    private final GridBagConstraints constraints = new GridBagConstraints();
    /**
     * The map doubles as the lock object for autoRow, the flag and the rebuild.
     */
    private final Map<String, Item> content = new HashMap<String, Item>();
}
