/*
 * Fetches the FAQ list from a repository given to init and replaces the stored LiveData on every
 * call. removeObservers detaches an owner only from the most recent result, and does nothing if no
 * list was requested yet.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.Faq;
import com.dorvanor.conference.jollibee.repositories.FaqRepository;

import java.util.List;

public class FaqViewModel extends ViewModel {

    private LiveData<List<Faq>> faqLiveData;
    private FaqRepository faqRepository;

    public void init(FaqRepository faqRepository) {
        this.faqRepository = faqRepository;
    }

    public LiveData<List<Faq>> getFaqList() {
        faqLiveData = faqRepository.getFaqList();
        return faqLiveData;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (faqLiveData != null) {
            faqLiveData.removeObservers(lifecycleOwner);
        }
    }

}
