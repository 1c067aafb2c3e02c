package uk.co.evrirel.vision.model.brochure;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One table of a table feature. Parcelable so tables can go into a Bundle; the item, with its rows
 * and cells, travels in the parcel as a Serializable.
 */
public class Table implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    private TableItem table;

    public Table() {
    }

    private Table(Parcel in) {
        table = (TableItem) in.readSerializable();
    }

    public TableItem getTable() {
        return table;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(table);
    }

    public static final Parcelable.Creator<Table> CREATOR = new Parcelable.Creator<Table>() {
        @Override
        public Table createFromParcel(Parcel in) {
            return new Table(in);
        }

        @Override
        public Table[] newArray(int size) {
            return new Table[size];
        }
    };
}
