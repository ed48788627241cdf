/*
 * Data binding mapper that adds the androidx baseAdapters mapper as its one dependency and maps
 * view tags to layout ids through m.a, returning 0 for a null or unknown tag. For a layout id with
 * a positive entry in a, both getDataBinder overloads report a view without a tag to
 * ErrorReporter. Both overloads return null on every path.
 */
package com.samsung.android.sdk.health.data;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import unnamed.ErrorReporter;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * SparseIntArray.get returns 0 for absent keys, so a layout counts as registered only when it
     * is mapped to a positive value.
     */
    public static final SparseIntArray a = new SparseIntArray(0);

    @Override
    public String convertBrIdToString(int id) {
        return (String) l.a.get(id);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(n bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns before views[0] is read.
        if (views == null || views.length == 0) return null;
        if (a.get(layoutId) > 0) {
            if (views[0].getTag() == null) {
                ErrorReporter.report("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) return 0;
        Integer tmpVal = (Integer) m.a.get(tag);
        if (tmpVal == null) return 0;
        return tmpVal;
    }

    @Override
    public ViewDataBinding getDataBinder(n bindingComponent, View view, int layoutId) {
        if (a.get(layoutId) > 0) {
            if (view.getTag() == null) {
                ErrorReporter.report("view must have a tag");
            }
        }
        return null;
    }
}
