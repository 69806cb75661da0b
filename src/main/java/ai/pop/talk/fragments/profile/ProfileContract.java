/*
 * Splits the language picker into a presenter that owns the languages and the selection, and a
 * view that the presenter tells what to show.
 */
package ai.pop.talk.fragments.profile;

import ai.pop.talk.language.SpeechLanguage;

public interface ProfileContract {
  interface Presenter {

    int getLanguageCount();

    SpeechLanguage getLanguage(int position);

    void selectLanguage(SpeechLanguage language);

    void onBack();

    SpeechLanguage getSelectedLanguage();
  }

  interface View2 {
    void openSearch();

    void showLanguage(SpeechLanguage language);
  }

}
