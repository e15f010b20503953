/*
 * Common base of the app's fragments on Fad7; it gives the dialog builder the app's
 * AlertDialogTheme.
 */
package app.fragments;

import app.R;

import d.fad7.Fad7;

public abstract class BaseFragment extends Fad7
{
    public BaseFragment()
    {
        super();
    }

    @Override protected int getThemeForDialogBuilder()
    {
        return R.style.AlertDialogTheme;
    }
}
