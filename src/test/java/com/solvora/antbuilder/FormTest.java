/*
 * Checks Form's placement of rows by reading each child's GridBagConstraints as "row/column"
 * strings. Two rows, the second with a suffix, are added, and then one cell is overwritten, one
 * component is removed and the form is cleared. getPreferredSize is called after each change,
 * before anything is read, so that the form has laid itself out.
 */
package com.solvora.antbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Job 8: Form places label/field/suffix rows and lays them out again after each change. */
class FormTest {
    /**
     * Row first, then column: "1/2" is the third cell of the second row.
     */
    static String cell(Form form, Component component) {
        GridBagConstraints cell = ((GridBagLayout) form.getLayout()).getConstraints(component);
        return cell.gridy + "/" + cell.gridx;
    }

    @Test
    void rowsInOrderTakenCellReplacedRemoveAndClear() {
        Form form = new Form();
        JLabel label1 = new JLabel("one"), label2 = new JLabel("two"), suffix = new JLabel("s");
        JTextField field1 = new JTextField(), field2 = new JTextField(), replacement = new JTextField();
        form.addRow(label1, field1);
        form.addRow(label2, field2, suffix);
        form.getPreferredSize();
        assertEquals(5, form.getComponentCount());
        // Rows are numbered in the order added and the suffix takes column 2, giving 0/0 0/1 for
        // the first row and 1/0 1/1 1/2 for the second.
        assertEquals("0/0 0/1 1/0 1/1 1/2", String.join(" ", cell(form, label1), cell(form, field1),
                cell(form, label2), cell(form, field2), cell(form, suffix)));

        // Cell 1/1 already holds field2, so placing replacement there must detach field2.
        form.add(1, 1, replacement);
        form.remove(suffix);
        form.getPreferredSize();
        assertNull(field2.getParent());
        assertNull(suffix.getParent());
        assertSame(form, replacement.getParent());
        assertEquals("1/1", cell(form, replacement));

        // After clear, no component may remain.
        form.clear();
        form.getPreferredSize();
        assertEquals(0, form.getComponentCount());
    }
}
