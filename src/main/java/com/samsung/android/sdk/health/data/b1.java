/*
 * JSON adapter that writes a DataType as its name string and reads it back by passing the string
 * read to t.b.
 */
package com.samsung.android.sdk.health.data;

import com.samsung.android.sdk.health.data.request.DataType;

import unnamed.JsonInput;
import unnamed.JsonOutput;
import unnamed.JsonValueAdapter;

public final class b1 extends JsonValueAdapter {
    @Override
    public final Object read(JsonInput reader) {
        String name = reader.readString();
        DataType dataType = t.b(name);
        return dataType;
    }

    @Override
    public final void write(JsonOutput writer, Object obj) {
        DataType dataType = (DataType) obj;
        writer.writeString(dataType.getName());
    }
}
