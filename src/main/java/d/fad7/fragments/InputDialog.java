/*
 * Shows a dialog with an optional info line, a text field, an optional checkbox and an optional
 * caller-supplied view. Each setter stores its value in the arguments Bundle and then calls the
 * matching update method, which copies it onto the view only if the view has been inflated.
 * onViewCreated replays every update, so settings made before the view exists still take effect.
 * When a regex is set, a text watcher re-runs validation on each edit and enables the positive
 * button only while the trimmed text fully matches. The keyboard is shown in onStart and hidden in
 * onStop and onDestroy.
 */
package d.fad7.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import d.fad7.D;
import d.fad7.Fad7;
import d.fad7.R;
import d.res.Views;

public class InputDialog extends Fad7
{
    /**
     * Id passed to getCharSequenceValue to read the trimmed text of the field.
     */
    public static final int ID_VALUE_TEXT = 0;

    private static final String CLASSNAME = InputDialog.class.getName();
    /**
     * Keys carry the class name as prefix so they don't collide with other keys in the same
     * arguments Bundle. Text-like values are stored either as a CharSequence or as a string
     * resource int, and the update methods tell the two apart with instanceof Integer.
     */
    public static final String EXTRA_INFO_TEXT = CLASSNAME+".INFO_TEXT", EXTRA_HINT = CLASSNAME+".HINT", EXTRA_TEXT = CLASSNAME+".TEXT",
            EXTRA_REGEX_VALIDATOR = CLASSNAME+".REGEX_VALIDATOR", EXTRA_INPUT_TYPE = CLASSNAME+".INPUT_TYPE",
            EXTRA_IME_OPTIONS = CLASSNAME+".IME_OPTIONS", EXTRA_CHECKBOX_TITLE = CLASSNAME+".CHECKBOX_TITLE",
            EXTRA_CHECKBOX_CHECKED = CLASSNAME+".CHECKBOX_CHECKED", EXTRA_MAX_LINES = CLASSNAME+".MAX_LINES",
            EXTRA_EDIT_TEXT_AVAILABILITY = CLASSNAME+".EDIT_TEXT_AVAILABILITY";

    /**
     * Non-null exactly while it is registered as a text watcher on edit, which lets
     * updateRegexValidator add or remove it without duplicates.
     */
    private EditValidator editValidator;
    private TextView textInfo;
    private View editContainer;
    private EditText edit;
    private CompoundButton checkbox;
    /**
     * Kept in a field rather than in the arguments because a View can't be put in a Bundle, so a
     * recreated fragment starts with none.
     */
    private View externalView;
    private ViewGroup externalViewContainer;

    /**
     * Null removes the key, so the next update clears the field. The returned this is an unchecked
     * cast to the caller's T, so choosing a T the object isn't fails with ClassCastException at
     * the call site.
     */
    public <T extends InputDialog> T setText(CharSequence text)
    {
        if (text != null)
        { getArguments().putCharSequence(EXTRA_TEXT, text); } else
        { getArguments().remove(EXTRA_TEXT); }

        return updateText();
    }

    /**
     * A resource id of 0 means no text and removes the key.
     */
    public <T extends InputDialog> T setText(@StringRes int text)
    {
        if (text != 0)
        { getArguments().putInt(EXTRA_TEXT, text); } else
        { getArguments().remove(EXTRA_TEXT); }

        return updateText();
    }

    /**
     * Does nothing before the view exists; onViewCreated calls it again. A missing key yields
     * null, which leaves the field empty.
     */
    protected <T extends InputDialog> T updateText()
    {
        if (edit == null)
        { return (T)this; }

        Object value = getArguments().get(EXTRA_TEXT);
        if (value instanceof Integer)
        { edit.setText((Integer)value); } else
        { edit.setText((CharSequence)value); }

        return (T)this;
    }

    public <T extends InputDialog> T setInfoText(CharSequence text)
    {
        if (text != null)
        { getArguments().putCharSequence(EXTRA_INFO_TEXT, text); } else
        { getArguments().remove(EXTRA_INFO_TEXT); }

        return updateInfoText();
    }

    public <T extends InputDialog> T setInfoText(@StringRes int text)
    {
        if (text != 0)
        { getArguments().putInt(EXTRA_INFO_TEXT, text); } else
        { getArguments().remove(EXTRA_INFO_TEXT); }

        return updateInfoText();
    }

    /**
     * Without the key the info line is hidden with GONE, so it takes no space in the layout.
     */
    protected <T extends InputDialog> T updateInfoText()
    {
        if (textInfo == null)
        { return (T)this; }

        if (getArguments().containsKey(EXTRA_INFO_TEXT))
        {
            Object value = getArguments().get(EXTRA_INFO_TEXT);
            if (value instanceof Integer)
            { textInfo.setText((Integer)value); } else
            { textInfo.setText((CharSequence)value); }
            textInfo.setVisibility(View.VISIBLE);
        } else
        { textInfo.setVisibility(View.GONE); }

        return (T)this;
    }

    public <T extends InputDialog> T setHint(CharSequence hint)
    {
        if (hint != null)
        { getArguments().putCharSequence(EXTRA_HINT, hint); } else
        { getArguments().remove(EXTRA_HINT); }

        return updateHint();
    }

    /**
     * A resource id of 0 removes the hint.
     */
    public <T extends InputDialog> T setHint(@StringRes int hint)
    {
        if (hint != 0)
        { getArguments().putInt(EXTRA_HINT, hint); } else
        { getArguments().remove(EXTRA_HINT); }

        return updateHint();
    }

    /**
     * A missing key passes null and clears the hint.
     */
    protected <T extends InputDialog> T updateHint()
    {
        if (edit == null)
        { return (T)this; }

        Object value = getArguments().get(EXTRA_HINT);
        if (value instanceof Integer)
        { edit.setHint((Integer)value); } else
        { edit.setHint((CharSequence)value); }

        return (T)this;
    }

    public <T extends InputDialog> T setInputType(int inputType)
    {
        getArguments().putInt(EXTRA_INPUT_TYPE, inputType);
        return updateInputType();
    }

    /**
     * Applied only when set, so otherwise the input type from the layout stays.
     */
    protected <T extends InputDialog> T updateInputType()
    {
        if (edit == null)
        { return (T)this; }

        if (getArguments().containsKey(EXTRA_INPUT_TYPE))
        { edit.setInputType(getArguments().getInt(EXTRA_INPUT_TYPE)); }

        return (T)this;
    }

    public <T extends InputDialog> T setImeOptions(int imeOptions)
    {
        getArguments().putInt(EXTRA_IME_OPTIONS, imeOptions);
        return updateImeOptions();
    }

    /**
     * Like the input type, the layout's IME options stay unless a value was stored.
     */
    protected <T extends InputDialog> T updateImeOptions()
    {
        if (edit == null)
        { return (T)this; }

        Bundle arguments = getArguments();
        if (arguments.containsKey(EXTRA_IME_OPTIONS))
        { edit.setImeOptions(arguments.getInt(EXTRA_IME_OPTIONS)); }

        return (T)this;
    }

    public <T extends InputDialog> T setMaxLines(int lines)
    {
        getArguments().putInt(EXTRA_MAX_LINES, lines);
        return updateMaxLines();
    }

    protected <T extends InputDialog> T updateMaxLines()
    {
        if (edit == null)
        { return (T)this; }

        if (getArguments().containsKey(EXTRA_MAX_LINES))
        {
            // A value of 1 or less, including 0 or a negative number, also turns on single-line
            // mode. Single-line mode is set first, as turning it off resets the maximum lines.
            int lines = getArguments().getInt(EXTRA_MAX_LINES);
            edit.setSingleLine(lines <= 1);
            if (lines > 1)
            { edit.setMaxLines(lines); }
        }

        return (T)this;
    }

    public <T extends InputDialog> T setEditTextAvailability(boolean availability)
    {
        getArguments().putBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, availability);
        return updateEditTextAvailability();
    }

    /**
     * Validation is re-run because a hidden field no longer blocks the positive button.
     * Availability defaults to true when never set.
     */
    protected <T extends InputDialog> T updateEditTextAvailability()
    {
        if (editContainer == null)
        { return updateRegexValidator(); }

        editContainer.setVisibility(getArguments().getBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, true) ? View.VISIBLE : View.GONE);
        return updateRegexValidator();
    }

    public <T extends InputDialog> T setCheckboxTitle(CharSequence title)
    {
        if (title != null)
        { getArguments().putCharSequence(EXTRA_CHECKBOX_TITLE, title); } else
        { getArguments().remove(EXTRA_CHECKBOX_TITLE); }

        return updateCheckboxTitle();
    }

    public <T extends InputDialog> T setCheckboxTitle(@StringRes int title)
    {
        if (title != 0)
        { getArguments().putInt(EXTRA_CHECKBOX_TITLE, title); } else
        { getArguments().remove(EXTRA_CHECKBOX_TITLE); }

        return updateCheckboxTitle();
    }

    /**
     * The checkbox is shown when either a title or a checked state was stored; for example, only
     * setCheckboxChecked(false) still shows it, without a title.
     */
    protected <T extends InputDialog> T updateCheckboxTitle()
    {
        if (checkbox == null)
        { return (T)this; }

        if (getArguments().containsKey(EXTRA_CHECKBOX_TITLE))
        {
            Object value = getArguments().get(EXTRA_CHECKBOX_TITLE);
            if (value instanceof Integer)
            { checkbox.setText((Integer)value); } else
            { checkbox.setText((CharSequence)value); }
        }

        checkbox.setVisibility(getArguments().containsKey(EXTRA_CHECKBOX_TITLE) || getArguments().containsKey(EXTRA_CHECKBOX_CHECKED) ? View.VISIBLE : View.GONE);
        return (T)this;
    }

    public <T extends InputDialog> T setCheckboxChecked(boolean checked)
    {
        getArguments().putBoolean(EXTRA_CHECKBOX_CHECKED, checked);
        return updateCheckboxChecked();
    }

    /**
     * Reads the arguments, which the listener keeps in step with each toggle, so it still gives
     * the user's choice after the view is gone.
     */
    public boolean isCheckboxChecked()
    { return getArguments().getBoolean(EXTRA_CHECKBOX_CHECKED, false); }

    /**
     * Writes every toggle back into the arguments, so the state survives recreation and is seen by
     * isCheckboxChecked.
     */
    private final CompoundButton.OnCheckedChangeListener checkboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        { getArguments().putBoolean(EXTRA_CHECKBOX_CHECKED, isChecked); }
    };

    protected <T extends InputDialog> T updateCheckboxChecked()
    {
        if (checkbox == null)
        { return (T)this; }

        checkbox.setVisibility(getArguments().containsKey(EXTRA_CHECKBOX_TITLE) || getArguments().containsKey(EXTRA_CHECKBOX_CHECKED) ? View.VISIBLE : View.GONE);

        if (getArguments().containsKey(EXTRA_CHECKBOX_CHECKED))
        { checkbox.setChecked(getArguments().getBoolean(EXTRA_CHECKBOX_CHECKED)); }
        // Attached after the stored state is applied, so applying it doesn't go through the
        // listener.
        checkbox.setOnCheckedChangeListener(checkboxOnCheckedChangeListener);

        return (T)this;
    }

    public <T extends InputDialog> T setRegexValidator(String validator)
    {
        if (validator != null)
        { getArguments().putString(EXTRA_REGEX_VALIDATOR, validator); } else
        { getArguments().remove(EXTRA_REGEX_VALIDATOR); }

        return updateRegexValidator();
    }

    /**
     * First adds or removes the watcher to match whether a pattern is set, then sets the positive
     * button. String.matches needs the whole trimmed text to match: with "\\d+", input " 42 "
     * becomes "42" and enables the button, "4a" disables it, and an empty field is checked as ""
     * and also disables it.
     */
    protected <T extends InputDialog> T updateRegexValidator()
    {
        String validator = getArguments().getString(EXTRA_REGEX_VALIDATOR);

        if (edit != null)
        {
            if (TextUtils.isEmpty(validator))
            {
                if (editValidator != null)
                {
                    edit.removeTextChangedListener(editValidator);
                    editValidator = null;
                }
            } else if (editValidator == null)
            {
                editValidator = new EditValidator();
                edit.addTextChangedListener(editValidator);
            }
        }

        // Null before the dialog has its buttons; onStart calls this method again once they exist.
        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null)
        { return (T)this; }

        // Without a validator the button is enabled again, in case a former validator disabled it.
        if (TextUtils.isEmpty(validator))
        {
            button.setEnabled(true);
            return (T)this;
        }

        // Falls back to the stored availability when the view isn't inflated; a hidden field
        // always leaves the button enabled.
        boolean visible = editContainer != null ? editContainer.getVisibility() == View.VISIBLE :
                getArguments().getBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, true);
        CharSequence s = getCharSequenceValue(ID_VALUE_TEXT);
        button.setEnabled(!visible || (s != null ? s : "").toString().matches(validator));

        return (T)this;
    }

    public <T extends InputDialog> T setExternalView(View view)
    {
        externalView = view;
        return updateExternalView();
    }

    /**
     * Clearing the container first drops any view set earlier, so at most one external view is
     * shown.
     */
    protected <T extends InputDialog> T updateExternalView()
    {
        if (externalViewContainer == null)
        { return (T)this; }

        // A view can have only one parent, so it is detached first from its old parent, whose other
        // children stay.
        externalViewContainer.removeAllViews();
        if (externalView != null)
        {
            ViewParent parent = externalView.getParent();
            if (parent instanceof ViewGroup)
            { ((ViewGroup)parent).removeView(externalView); }
            externalViewContainer.addView(externalView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return (T)this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The OK title is set only when the caller gave none, so a caller's title wins.
        if (!getArguments().containsKey(EXTRA_POSITIVE_BUTTON_TITLE))
        { setPositiveButton(android.R.string.ok); }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getShowsDialog() && !isUsedForAlertDialog(inflater))
        { return null; }

        View view = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__input_dialog, container, false);

        textInfo = Views.findById(view, R.id.fad7_f5f48ccd__text__info);
        editContainer = view.findViewById(R.id.fad7_f5f48ccd__edit_container);
        edit = Views.findById(view, R.id.fad7_f5f48ccd__edit);
        checkbox = Views.findById(view, R.id.fad7_f5f48ccd__checkbox);
        externalViewContainer = view.findViewById(R.id.fad7_f5f48ccd__container);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // updateEditTextAvailability runs last in the chain because it also validates, and that
        // needs the text already in place.
        updateInfoText();
        updateText().updateHint().updateInputType().updateImeOptions().updateMaxLines().updateEditTextAvailability();
        updateCheckboxTitle().updateCheckboxChecked();
        updateExternalView();

        // Any editor action other than IME_NULL clicks the positive button when it exists, and
        // returning true consumes the action; IME_NULL is left to the default handling.
        edit.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId != EditorInfo.IME_NULL)
            {
                Button button = getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null)
                { button.performClick(); }
                return true;
            }

            return false;
        });

        // Clearing the text fires the watcher when a validator is set, so the button state
        // follows.
        view.findViewById(R.id.fad7_f5f48ccd__cmd_view__clear).setOnClickListener(commandViewsOnClickListener);
    }

    private final View.OnClickListener commandViewsOnClickListener = view ->
    {
        if (view.getId() == R.id.fad7_f5f48ccd__cmd_view__clear)
        { edit.setText(null); }
    };

    @Override
    public void onStart()
    {
        super.onStart();

        // The dialog buttons exist by now, so the validator state can reach the positive button.
        updateRegexValidator();

        if ((editContainer != null && editContainer.getVisibility() == View.VISIBLE) || getArguments().getBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, true))
        {
            // Posted to the field's queue so focus is requested and the keyboard shown only after
            // the pending view work has run.
            edit.post(() ->
            {
                if (edit.requestFocus())
                { Views.showSoftInput(getContext(), edit); }
            });
        }
    }

    @Override
    public void onStop()
    {
        hideTheFuckingKeyboard();
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        hideTheFuckingKeyboard();

        try
        {
            if (externalViewContainer != null)
            { externalViewContainer.removeAllViews(); }
        } catch (Throwable th)
        { Log.e(D.TAG, th.getMessage(), th); }

        super.onDestroy();
    }

    /**
     * Hides the keyboard 50 ms later through the field's queue; errors are logged rather than
     * thrown, as this runs while the fragment is being stopped or destroyed.
     */
    private void hideTheFuckingKeyboard()
    {
        try
        {
            Context context = getContext();
            if (context != null && edit != null)
            {
                edit.postDelayed(() ->
                {
                    try
                    { Views.hideSoftInput(context, edit); } catch (Throwable th)
                    { Log.e(D.TAG, th.getMessage(), th); }
                }, 50);
            }
        } catch (Throwable th)
        { Log.e(D.TAG, th.getMessage(), th); }
    }

    /**
     * The text is trimmed, and empty or blank input gives null; for example "  " returns null and
     * " ab " returns "ab". Other ids go to the base class.
     */
    @Nullable
    @Override
    public CharSequence getCharSequenceValue(int id)
    {
        switch (id)
        {
            case ID_VALUE_TEXT:
            {
                CharSequence value = edit != null ? edit.getText() : null;
                if (value != null)
                { value = value.toString().trim(); }

                return !TextUtils.isEmpty(value) ? value : null;
            }
        }

        return super.getCharSequenceValue(id);
    }

    /**
     * Only afterTextChanged does work: it re-validates after each edit, once the new text is in
     * place.
     */
    private class EditValidator implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        { updateRegexValidator(); }
    }
}
