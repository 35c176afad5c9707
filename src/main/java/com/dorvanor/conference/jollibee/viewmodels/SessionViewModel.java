/*
 * Gathers session data through a repository set by init. This covers the event's session list, one
 * session by id, the ids of sessions a user joined, keyword data for all sessions or for one
 * session, and an attendee's attendance record for a session. Every getter asks the repository
 * again and stores the result in its own field, so removeAllObservers can detach an owner from the
 * latest LiveData of each kind in one call.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.repositories.SessionsRepository;

import java.util.List;

public class SessionViewModel extends ViewModel {

    private LiveData<Session> sessionLiveData;
    private LiveData<List<Session>> sessionsList;
    private LiveData<List<String>> joinedSessionsIdList;
    /**
     * Keyword and attendance data arrive as raw Firebase DataSnapshot values, so callers read each
     * snapshot themselves instead of receiving model objects.
     */
    private LiveData<DataSnapshot> allSessionKeywordSnapshot;
    private LiveData<List<String>> singleSessionKeywordList;
    private LiveData<DataSnapshot> sessionAttendanceSnapshot;
    private SessionsRepository sessionsRepository;

    public void init(SessionsRepository sessionsRepository) {
        this.sessionsRepository = sessionsRepository;
    }

    public LiveData<List<Session>> getSessionsList() {
        sessionsList = sessionsRepository.getEventsSessionList();
        return sessionsList;
    }

    public LiveData<Session> getSession(String sessionId) {
        sessionLiveData = sessionsRepository.getEventSession(sessionId);
        return sessionLiveData;
    }

    public LiveData<List<String>> getJoinedSessionsId(String userId, String eventId) {
        joinedSessionsIdList = sessionsRepository.getJoinedSessionsIds(userId, eventId);
        return joinedSessionsIdList;
    }

    public LiveData<DataSnapshot> getAllSessionKeywords(String eventId) {
        allSessionKeywordSnapshot = sessionsRepository.getAllSessionKeywords(eventId);
        return allSessionKeywordSnapshot;
    }

    /**
     * The arguments come in the order sessionId, then eventId, whereas getJoinedSessionsId takes
     * userId, then eventId. Each is passed to the repository in the order received.
     */
    public LiveData<List<String>> getSingleSessionKeywordList(String sessionId, String eventId){
        singleSessionKeywordList = sessionsRepository.getSessionKeywords(sessionId, eventId);
        return singleSessionKeywordList;
    }

    public LiveData<DataSnapshot> getSessionAttendanceDetails(String sessionId, String attendeeId, String eventId) {
        sessionAttendanceSnapshot = sessionsRepository.getSessionAttendanceDetails(sessionId, attendeeId, eventId);
        return sessionAttendanceSnapshot;
    }

    /**
     * Each of the six fields is checked on its own, since a screen may have used only some of the
     * getters. A field that a later call replaced leaves its earlier LiveData unreached here.
     */
    public void removeAllObservers(LifecycleOwner lifecycleOwner) {
        if (singleSessionKeywordList != null) {
            singleSessionKeywordList.removeObservers(lifecycleOwner);
        }
        if (allSessionKeywordSnapshot != null) {
            allSessionKeywordSnapshot.removeObservers(lifecycleOwner);
        }
        if(joinedSessionsIdList != null) {
            joinedSessionsIdList.removeObservers(lifecycleOwner);
        }
        if(sessionLiveData != null) {
            sessionLiveData.removeObservers(lifecycleOwner);
        }
        if (sessionsList != null) {
            sessionsList.removeObservers(lifecycleOwner);
        }
        if (sessionAttendanceSnapshot != null) {
            sessionAttendanceSnapshot.removeObservers(lifecycleOwner);
        }
    }

}
