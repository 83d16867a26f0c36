/*
 * captureFormData builds one input per form field in form order and records each in a map. The OK
 * handler reads every input as a string, with checkboxes giving "true" or "false". When all values
 * pass, it closes the dialog and hands them to the delegate keyed by field id. The delegate may
 * then pass the result to mapResultToObject. That method finds the annotated field for each id by
 * reflection and parses the string back into the field's type.
 */
package uk.co.elririx.smartforms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smartforms.objects.Operator;
import uk.co.elririx.smartforms.objects.SmartForm;

/**
 * Shows a form in a dialog, hands the values to a delegate and maps them onto an object's
 * fields marked with {@link SmartFormField}
 */
public class SmartFormManager {

    private static final String ERROR_REQUIRED = "This field is required";
    private static final String ERROR_NUMBER = "Enter a whole number";
    private static final String ERROR_DECIMAL = "Enter a decimal number";
    /**
     * Accepts an optional sign, then digits with an optional fraction ("12", "12.", "-3.5"), or a
     * fraction alone (".5"); rejects "." and exponents such as "1e3".
     */
    private static final String DECIMAL_PATTERN = "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)";

    /**
     * Receives the values of a completed form
     */
    public interface SmartFormManagerDelegate {
        void SmartFormCaptureComplete(SmartFormManagerDelegateResult result);
    }

    /**
     * The values of a completed form, keyed by form field id
     */
    public static class SmartFormManagerDelegateResult {
        public final int RequestCode;
        public final SmartForm Form;
        public final Operator FilledBy;
        /**
         * Built as a LinkedHashMap in the OK handler, so iteration follows the form's field order.
         */
        public final Map<String, String> Values;

        public SmartFormManagerDelegateResult(int requestCode, SmartForm form, Operator filledBy, Map<String, String> values) {
            this.RequestCode = requestCode;
            this.Form = form;
            this.FilledBy = filledBy;
            this.Values = values;
        }
    }

    private final Activity activity;
    private final SmartFormManagerDelegate delegate;
    private final int requestCode;

    /**
     * Only keeps its arguments, so it may be created before the activity's onCreate
     */
    public SmartFormManager(Activity activity, SmartFormManagerDelegate delegate, int requestCode) {
        this.activity = activity;
        this.delegate = delegate;
        this.requestCode = requestCode;
    }

    /**
     * Shows the form's fields; OK checks them (when the form enables validation) and hands the
     * values to the delegate
     */
    public void captureFormData(final Operator operator, final SmartForm form) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Insertion order keeps validation and the result values in the same order as form.Fields.
        final Map<SmartForm.FormField, TextView> inputs = new LinkedHashMap<>();
        for (SmartForm.FormField field : form.Fields) {
            TextView input;
            // A boolean field becomes a checkbox that carries its own label; every other type gets
            // a label above an EditText.
            if (SmartForm.TYPE_BOOLEAN.equals(field.Type)) {
                input = new CheckBox(activity);
                input.setText(field.Label);
            } else {
                TextView label = new TextView(activity);
                label.setText(field.Label);
                layout.addView(label);

                input = new EditText(activity);
                // The input type only picks the keyboard; validate does the actual checking.
                input.setInputType(getInputType(field.Type));
            }
            input.setTag(field.Id);
            layout.addView(input);
            inputs.put(field, input);
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(form.Title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();

        // Set after show so that a refused form keeps the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            Map<String, String> values = new LinkedHashMap<>();
            boolean valid = true;
            for (Map.Entry<SmartForm.FormField, TextView> entry : inputs.entrySet()) {
                SmartForm.FormField field = entry.getKey();
                TextView input = entry.getValue();
                // The trim makes a value of only spaces count as empty; checkbox strings are what
                // Boolean.parseBoolean reads back later.
                String value = input instanceof CheckBox
                        ? String.valueOf(((CheckBox) input).isChecked())
                        : input.getText().toString().trim();

                String error = form.EnableValidation ? validate(field, value) : null;
                // Set on every press, so an error shown earlier is cleared once its value is fixed
                // or when validation is off.
                input.setError(error);
                if (error != null) {
                    valid = false;
                }
                // There is no early exit, so every field shows its error at once; the values are
                // dropped unless all passed.
                values.put(field.Id, value);
            }

            if (valid) {
                dialog.dismiss();
                delegate.SmartFormCaptureComplete(new SmartFormManagerDelegateResult(requestCode, form, operator, values));
            }
        });
    }

    /**
     * Sets each value on the target's field (its own or inherited) whose {@link SmartFormField}
     * id matches, converted to the field's type. An empty value leaves a non-text field as it is.
     */
    public void mapResultToObject(Context context, Object target, SmartFormManagerDelegateResult result) throws Exception {
        for (Map.Entry<String, String> entry : result.Values.entrySet()) {
            // A value whose id matches no annotated field is skipped.
            Field field = findField(target.getClass(), entry.getKey());
            if (field == null) {
                continue;
            }

            String value = entry.getValue();
            Class<?> type = field.getType();
            Object converted;
            // A String field takes the value as it is, empty included.
            if (type == String.class) {
                converted = value;
            } else if (value == null || value.isEmpty()) {
                continue;
            } else if (type == int.class) {
                // This throws NumberFormatException for text such as "abc", which can get here
                // when the form had validation off; the exception goes to the caller.
                converted = Integer.parseInt(value);
            } else if (type == float.class) {
                converted = Float.parseFloat(value);
            } else if (type == double.class) {
                converted = Double.parseDouble(value);
            } else if (type == boolean.class) {
                // Only "true", in any case, gives true; any other text gives false.
                converted = Boolean.parseBoolean(value);
            } else {
                // Only primitive int, float, double and boolean are converted, so a boxed Integer
                // field ends up here.
                throw new IllegalArgumentException(String.format("Field %s has type %s, which a form cannot set", field.getName(), type.getName()));
            }

            // Needed so private fields can be set.
            field.setAccessible(true);
            field.set(target, converted);
        }
    }

    private static Field findField(Class<?> type, String id) {
        // The subclass is searched before its superclasses, so its field wins over an inherited
        // one with the same id.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                SmartFormField annotation = field.getAnnotation(SmartFormField.class);
                if (annotation != null && annotation.value().equals(id)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static int getInputType(String type) {
        if (SmartForm.TYPE_NUMBER.equals(type)) {
            // The signed flag lets negative numbers be typed.
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (SmartForm.TYPE_DECIMAL.equals(type)) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Returns the error to show for a value, or null when it is accepted
     */
    private static String validate(SmartForm.FormField field, String value) {
        // An empty value is an error only for a required field; an empty optional field passes
        // whatever its type.
        if (value.isEmpty()) {
            return field.Required ? ERROR_REQUIRED : null;
        }
        if (SmartForm.TYPE_NUMBER.equals(field.Type)) {
            try {
                // This rejects decimals and values outside the int range, e.g. "2.5" or
                // "3000000000", and accepts a leading "+".
                Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                return ERROR_NUMBER;
            }
        } else if (SmartForm.TYPE_DECIMAL.equals(field.Type) && !value.matches(DECIMAL_PATTERN)) {
            return ERROR_DECIMAL;
        }
        return null;
    }
}
