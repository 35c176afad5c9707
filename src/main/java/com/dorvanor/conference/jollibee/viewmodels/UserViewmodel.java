/*
 * Exposes user details, the user list and a user's event ids as LiveData through a repository
 * given to init. One user holder is shared by three methods: getUserData creates it, and
 * getUserKeywords and checkUserNetworking ask the repository to post into that same holder. All
 * three therefore report through one LiveData, which removeObservers clears along with the other
 * two fields.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.UserRepository;

import java.util.List;

public class UserViewmodel extends ViewModel {

    private MutableLiveData<User> userLiveData;
    private LiveData<List<User>> userListLiveData;
    private LiveData<List<String>> userEvents;
    private UserRepository userRepository;

    public void init(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * A new holder is made on every call. Observers of an earlier holder stop seeing updates from
     * later keyword or networking calls, because those calls write only to the newest one.
     */
    public LiveData<User> getUserData(String userId) {
        userLiveData = new MutableLiveData<>();
        userRepository.getUserDetails(userLiveData, userId);
        return userLiveData;
    }

    public LiveData<List<User>> getUserList() {
        userListLiveData = userRepository.getListOfUsers();
        return userListLiveData;
    }

    /**
     * Needs getUserData to have run first so that userLiveData exists. The repository receives the
     * current holder, and that same object is returned. checkUserNetworking below follows the same
     * rule.
     */
    public LiveData<User> getUserKeywords(String eventId, String userId) {
        userRepository.getUserKeywords(userLiveData, eventId, userId);
        return userLiveData;
    }

    public LiveData<User> checkUserNetworking(String profileId, String userId) {
        userRepository.checkUserNetworking(userLiveData, profileId, userId);
        return userLiveData;
    }

    public LiveData<List<String>> getUserEventsId(String userId) {
        userEvents = userRepository.getUserEventsList(userId);
        return userEvents;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (userLiveData != null) {
            userLiveData.removeObservers(lifecycleOwner);
        }
        if (userListLiveData != null) {
            userListLiveData.removeObservers(lifecycleOwner);
        }
        if (userEvents != null) {
            userEvents.removeObservers(lifecycleOwner);
        }
    }

}
