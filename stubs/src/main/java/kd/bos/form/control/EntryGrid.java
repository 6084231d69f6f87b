package kd.bos.form.control;

import java.util.Arrays;

/** Stand-in of the host platform: the grid of an entry and its selected rows (-1 selects none). */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    /** Rows are selected only by whoever runs the form, so there is nothing to stop. */
    public void setStopSelectRow(boolean stopSelectRow) {
    }

    public void selectRows(int... rows) {
        selectRows = Arrays.stream(rows).filter(row -> row >= 0).toArray();
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
