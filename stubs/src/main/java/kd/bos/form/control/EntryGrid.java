package kd.bos.form.control;

import java.util.Arrays;

/** Stand-in of the host platform: the grid of an entry and its selected rows (-1 selects none). */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private boolean stopSelectRow;

    public EntryGrid(String key) {
        super(key);
    }

    public void setStopSelectRow(boolean stopSelectRow) {
        this.stopSelectRow = stopSelectRow;
    }

    public boolean isStopSelectRow() {
        return stopSelectRow;
    }

    public void selectRows(int... rows) {
        selectRows = Arrays.stream(rows).filter(row -> row >= 0).toArray();
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
