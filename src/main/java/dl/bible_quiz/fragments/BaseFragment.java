/*
 * Abstract base for the quiz fragments over Fad7, with a public no-argument constructor.
 */
package dl.bible_quiz.fragments;

import d.fad7.Fad7;

public abstract class BaseFragment extends Fad7 {

    public BaseFragment(){}
}
