/*
 * The bar works in offsets from min, 0 to max minus min, and every read of it adds min back. value
 * mirrors the stored int and is read from storage again on each bind.
 */
package com.selvalix.lib.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * An int preference set with a SeekBar under its title. Reads android:min (default 0),
 * android:max (default 100) and android:defaultValue from XML. The slider listener hears every
 * move while dragging; the value is stored, after the change listener agrees, when the drag ends.
 */
public class SliderPreference extends Preference {

    /**
     * Namespace used to read android:min and android:max straight from the attributes, without a
     * styleable.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public interface OnSliderChangeListener {
        void onSliderChanged(int newValue);
    }

    private final int min;
    private final int max;
    private int value;
    private OnSliderChangeListener sliderListener;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        // value stays at min until onSetInitialValue or a bind reads storage.
        value = min;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        // notifyChanged makes the list bind the view again, which moves the bar to the new value.
        notifyChanged();
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        sliderListener = listener;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the XML default is not an int, min is used.
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Takes the stored value, or min when nothing is stored.
            value = getPersistedInt(min);
        } else {
            // The XML default path goes through setValue, so the default is stored at once.
            setValue((Integer) defaultValue);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar bar = new SeekBar(getContext());
        bar.setId(android.R.id.progress);
        layout.addView(bar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Reads storage again so a value written elsewhere shows up; with nothing stored the
        // current field is kept.
        value = getPersistedInt(value);
        SeekBar bar = (SeekBar) view.findViewById(android.R.id.progress);
        // Removes the listener from an earlier bind so that setting max and progress below cannot
        // reach it.
        bar.setOnSeekBarChangeListener(null);
        // For example min 10 and max 50 give a bar of 0 to 40, and a value of 25 becomes progress
        // 15.
        bar.setMax(max - min);
        // A stored value outside min to max is clamped by the SeekBar to its ends.
        bar.setProgress(value - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps progress set from code out of the slider listener.
                if (fromUser && sliderListener != null) {
                    sliderListener.onSliderChanged(min + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newValue = min + seekBar.getProgress();
                // If the change listener refuses, nothing is stored and the bar stays where it was
                // dropped until the next bind.
                if (callChangeListener(newValue)) {
                    setValue(newValue);
                }
            }
        });
    }
}
