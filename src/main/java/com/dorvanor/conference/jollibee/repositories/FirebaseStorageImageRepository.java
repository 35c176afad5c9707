/*
 * Resolves download URLs for speaker photos, news feed post images, sponsor images, the event
 * banner and a user's profile picture, all kept in Firebase Storage, and returns each as LiveData.
 * The two-argument constructor builds one storage reference per image kind from the event id and
 * the user id. Each getter then asks its reference for a download URL and posts that URL, or null
 * when the lookup fails or yields nothing. The event-based getters need an instance built with a
 * non-empty event id. The constructor also records itself as the instance that getsInstance
 * returns.
 */
package com.dorvanor.conference.jollibee.repositories;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;

public class FirebaseStorageImageRepository {
    private static FirebaseStorageImageRepository sInstance;
    /**
     * Returns the instance most recently built by the two-argument constructor, or null if none
     * has been built yet; the no-argument constructor does not set it.
     */
    public static FirebaseStorageImageRepository getsInstance(){
        return sInstance;
    }

    private FirebaseStorage firebaseStorage;
    private StorageReference speakerStorageReference,
    newsfeedStorageReference,userProfileStorageReference,sponsorsStorageReference,eventBannerStorageReference;

    public FirebaseStorageImageRepository() {

    }

    public FirebaseStorageImageRepository(@Nullable String eventId,@Nullable String userId) {
        sInstance = this;
        firebaseStorage = FirebaseStorage.getInstance(ConferenceApplication.STORAGE_BUCKET);
        // An empty event id is treated like null: none of the four event references are built, and
        // the speaker, post, sponsor and banner getters then have no reference to read from.
        if (eventId != null && eventId.length() > 0) {
            speakerStorageReference = StorageHelper.getStorageRefForReadingSpeakers(firebaseStorage, eventId);
            newsfeedStorageReference = StorageHelper.getStorageRefForReadingPosts(firebaseStorage, eventId);
            sponsorsStorageReference = StorageHelper.getStorageRefForEventPartners(firebaseStorage, eventId);
            eventBannerStorageReference = StorageHelper.getStorageRefForEventBanner(firebaseStorage, eventId);
        }
        // The user id is only checked for null, so an empty string still builds a profile
        // reference.
        if (userId != null) {
            userProfileStorageReference = StorageHelper.getStorageRefForUsers(firebaseStorage, userId);
        }
    }

    public LiveData<Uri> getSpeakerProfilePicture(String uid) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        // The object name is the uid plus ".jpg", e.g. "abc" reads "abc.jpg" in the speakers
        // folder. A missing object makes the task fail, which posts null, so observers read a null
        // Uri as "no picture".
        speakerStorageReference.child(uid + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        //file exist
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }

    public LiveData<Uri> getNewsFeedPostPicture(String uid) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        // Same lookup as for speakers, in the posts folder, with the post id as the file name.
        newsfeedStorageReference.child(uid + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        //file exist
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }

    public LiveData<Uri> getUserProfilePicture(@Nullable String uid) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        // A non-null uid replaces the shared profile reference, so a later call with a null uid
        // reuses the last user's reference.
        if (uid != null) {
            userProfileStorageReference = StorageHelper.getStorageRefForUsers(firebaseStorage, uid);
        }

        // With no uid given now or at construction, nothing is requested and the LiveData never
        // gets a value, whereas the other getters post null on failure.
        if(userProfileStorageReference!=null){
            userProfileStorageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            //file exist
                            data.postValue(task.getResult());
                        } else {
                            data.postValue(null);
                        }
                    } else {
                        data.postValue(null);
                    }

                }
            });
        }

        return data;
    }

    public LiveData<Uri> getSponsorPicture(String key) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        // The sponsor key plus ".jpg" names the object in the partners folder.
        sponsorsStorageReference.child(key + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        //file exist
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }

    public LiveData<Uri> getEventLogoImage(){
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        // The banner reference already points at a single object, so no child name is added.
        eventBannerStorageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        //file exist
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }

}
