/*
 * Resolves image Uris from Firebase storage for speaker and user profiles, newsfeed posts,
 * sponsors and the event logo, all through a repository set by init.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import android.net.Uri;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.repositories.FirebaseStorageImageRepository;

public class FirebaseStorageImageViewModel extends ViewModel {

    /**
     * All five getters share this field and each call overwrites it. If a screen loads a speaker
     * picture and then a sponsor picture, removeObservers detaches the owner only from the sponsor
     * picture's LiveData, and the speaker one keeps its observers.
     */
    private LiveData<Uri> imageUri;
    private FirebaseStorageImageRepository imageRepository;

    public void init(FirebaseStorageImageRepository imageRepository) {
        this.imageRepository = imageRepository;
    }

    public LiveData<Uri> getSpeakerProfileUri(String userId) {
        imageUri = imageRepository.getSpeakerProfilePicture(userId);
        return imageUri;
    }

    public LiveData<Uri> getNewsfeedPostImage(String imageFile){
        imageUri = imageRepository.getNewsFeedPostPicture(imageFile);
        return imageUri;
    }

    public LiveData<Uri> getEventLogoImage() {
        imageUri = imageRepository.getEventLogoImage();
        return imageUri;
    }

    public LiveData<Uri> getSponsorImage(String imagePath) {
        imageUri = imageRepository.getSponsorPicture(imagePath);
        return imageUri;
    }

    public LiveData<Uri> getUserProfileUri(String userId) {
        imageUri = imageRepository.getUserProfilePicture(userId);
        return imageUri;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (imageUri != null) {
            imageUri.removeObservers(lifecycleOwner);
        }
    }

}
