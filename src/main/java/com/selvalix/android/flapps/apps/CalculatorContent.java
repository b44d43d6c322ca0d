/*
 * Floating calculator built from an EditText holding the expression and a TextView for the result.
 * Keys edit the expression at the cursor, and "=" runs evaluate, a recursive-descent parser (sum
 * over product over factor), then format. Any edit clears result, so the window description falls
 * back to the expression, and each change refreshes the active-windows list through
 * ActiveWindowsApp.refresh(false).
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.valejo.floatwindows.free.R;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Floating calculator. The expression is typed with the keys or edited directly; "=" shows its
 * value, or an error for an expression that cannot be evaluated.
 */
public class CalculatorContent extends AppWindowBase {

    private EditText expressionView = null;
    /** Last result shown; null again as soon as the expression is edited. */
    private String result = null;

    @Override
    public void destroy() {
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(true);
        return menu;
    }

    @Override
    public String getCurrentDescription() {
        // Prefers the last result, then the expression, then null when the field is empty or not
        // yet built.
        if (result != null) {
            return result;
        }
        return expressionView == null || expressionView.length() == 0 ? null : expressionView.getText().toString();
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_04_calculator, null);
        expressionView = (EditText) view.findViewById(R.id.app4_expression);
        final TextView resultView = (TextView) view.findViewById(R.id.app4_result);

        expressionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires for key edits too, so a shown result never sits beside a changed
                // expression.
                result = null;
                resultView.setText("");
                ActiveWindowsApp.refresh(false);
            }
        });

        // Each key's label is what it does: C, DEL and = act, every other label is inserted at the
        // cursor (or replaces the selection).
        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = ((Button) v).getText().toString();
                Editable text = expressionView.getText();
                int a = expressionView.getSelectionStart();
                int b = expressionView.getSelectionEnd();
                // Selection is -1 without a cursor, so edits then go at the end. min/max cover a
                // selection made backwards, where start is after end.
                int start = a < 0 ? text.length() : Math.min(a, b);
                int end = a < 0 ? text.length() : Math.max(a, b);
                if (key.equals("C")) {
                    text.clear();
                } else if (key.equals("DEL")) {
                    // Deletes the selection if there is one, otherwise the character before the
                    // cursor; at position 0 it does nothing.
                    if (end > start) {
                        text.delete(start, end);
                    } else if (start > 0) {
                        text.delete(start - 1, start);
                    }
                } else if (key.equals("=")) {
                    try {
                        // If evaluate throws, result is not assigned here; the catch resets it.
                        result = format(evaluate(text.toString()));
                        resultView.setText("= " + result);
                    } catch (IllegalArgumentException e) {
                        result = null;
                        resultView.setText(R.string.app_calculator_error);
                    }
                    ActiveWindowsApp.refresh(false);
                } else {
                    // With start equal to end, this is a plain insert at the cursor.
                    text.replace(start, end, key);
                }
            }
        };
        ViewGroup keys = (ViewGroup) view.findViewById(R.id.app4_keys);
        // Expects app4_keys to hold only row ViewGroups whose children are Buttons, since onClick
        // casts each one.
        for (int i = 0; i < keys.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) keys.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setOnClickListener(keyListener);
            }
        }
        return view;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(200, 265, true);
    }

    /** At most 12 significant digits, without trailing zeros, e.g. 0.1+0.2 gives "0.3". */
    static String format(double value) {
        // new BigDecimal(double) keeps the exact binary value, so rounding is needed. For example,
        // 1.0/3 becomes "0.333333333333", and toPlainString writes 1e15 as "1000000000000000"
        // rather than "1E+15".
        return new BigDecimal(value).round(new MathContext(12)).stripTrailingZeros().toPlainString();
    }

    /**
     * Evaluates numbers, + − × ÷ (or + - * /), parentheses and unary signs, with the usual
     * precedence. Anything else, or a division by zero, throws IllegalArgumentException.
     */
    static double evaluate(String expression) {
        // Whitespace is removed up front, so the parser never has to skip it.
        Parser parser = new Parser(expression.replaceAll("\\s", ""));
        double value = parser.sum();
        // Leftover text means parsing stopped early, e.g. "2)" leaves ")" unread. NaN and Infinity
        // catch 0/0, 1/0 and overflow, which double division does not throw for.
        if (parser.pos != parser.text.length() || Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(expression);
        }
        return value;
    }

    private static class Parser {
        final String text;
        /**
         * Index of the next unread character; shared by all parse methods.
         */
        int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        /**
         * Consumes one character if it is any of chars; at the end of the text it never matches.
         */
        boolean eat(String chars) {
            if (pos < text.length() && chars.indexOf(text.charAt(pos)) >= 0) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * The loop makes operators left-associative: "8-2-1" is (8-2)-1 = 5.
         */
        double sum() {
            double value = product();
            while (true) {
                if (eat("+")) {
                    value += product();
                } else if (eat("-\u2212")) {
                    value -= product();
                } else {
                    return value;
                }
            }
        }

        /**
         * Each sum operand is a product, so "*" and "/" bind tighter: "2+3*4" gives 14.
         */
        double product() {
            double value = factor();
            while (true) {
                if (eat("*\u00d7")) {
                    value *= factor();
                } else if (eat("/\u00f7")) {
                    value /= factor();
                } else {
                    return value;
                }
            }
        }

        /**
         * Signs recurse, so "--2" is 2, and "-2*3" reads -2 as the factor before the product gives
         * -6.
         */
        double factor() {
            if (eat("-\u2212")) {
                return -factor();
            }
            if (eat("+")) {
                return factor();
            }
            if (eat("(")) {
                double value = sum();
                if (!eat(")")) {
                    throw new IllegalArgumentException("')' expected at " + pos);
                }
                return value;
            }
            int start = pos;
            // Only digits and dots are read, so "1e3" stops at "e" and then fails the leftover
            // check in evaluate.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            // Reached for a missing operand, e.g. "2+" or "*3".
            if (start == pos) {
                throw new IllegalArgumentException("number expected at " + pos);
            }
            // "1.2.3" or "." throw NumberFormatException, an IllegalArgumentException.
            return Double.parseDouble(text.substring(start, pos));
        }
    }
}
