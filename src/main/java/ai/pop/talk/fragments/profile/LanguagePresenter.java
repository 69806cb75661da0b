/*
 * Backs the transcript-language picker for one conversation. It exposes the language array by
 * position, stores the chosen locale code in a per-conversation map held by AppContextHolder, and
 * reports the current choice, falling back to US English when nothing is stored.
 */
package ai.pop.talk.fragments.profile;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.language.SpeechLanguage;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.TalkUtils;
import com.appscope.prefs.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

public class LanguagePresenter implements ProfileContract.Presenter {

  private final ProfileContract.View2 view;
  private final SpeechLanguage[] languages;
  private final Conversation conversation;

  public LanguagePresenter(ProfileContract.View2 view, SpeechLanguage[] languages, Conversation conversation) {
    this.view = view;
    this.languages = languages;
    this.conversation = conversation;
  }

  @Override
  public int getLanguageCount() {
    return languages != null ? languages.length : 0;
  }

  @Override
  public SpeechLanguage getLanguage(int position) {
    // Returns null for a position at or past the end, or when the array is null; a negative
    // position still throws.
    if (languages != null && languages.length > position) {
      return languages[position];
    }
    return null;
  }

  @Override
  public void onBack() {
    view.openSearch();
  }

  @Override
  public void selectLanguage(SpeechLanguage language) {
    // Transcript locale codes are stored per conversation id
    Map<String, String> value = AppContextHolder.get(PreferenceKeys.transcriptLanguageCode);
    // The shared map is created and registered the first time any conversation picks a language.
    if (value == null) {
      value = new HashMap<>();
      AppContextHolder.put(PreferenceKeys.transcriptLanguageCode, value);
    }
    value.put(conversation.getConversationId(), language.getLocaleCode());
    // The map is put back after the change so that the holder receives the updated value.
    AppContextHolder.put(PreferenceKeys.transcriptLanguageCode, value);
    view.showLanguage(language);
  }

  @Override
  public SpeechLanguage getSelectedLanguage() {
    String localeCode = TalkUtils.getLocaleForKey(conversation.getConversationId());
    // A null code means no language is stored for this conversation.
    if (localeCode != null) {
      return SpeechLanguage.fromLocaleCode(localeCode);
    } else {
      return ai.pop.talk.language.SpeechLanguage.ENGLISH_UNITED_STATES;
    }
  }
}
