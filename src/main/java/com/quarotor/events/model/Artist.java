/*
 * Realm model of one lineup artist, holding its text, image links and a sort letter as strings
 * behind paired getters and setters. Realm persists the private fields, so adding, removing or
 * renaming one changes the stored schema.
 */
package com.quarotor.events.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One lineup artist from the app data "artists" section. Shows link to it through Show.artist,
 * and SocialLink rows point back to it by artistId.
 */
@RealmClass
public class Artist extends RealmObject {

    /**
     * Carries no primary-key annotation, so Realm itself does not stop two rows from sharing an
     * id.
     */
    private String id;
    private String title;
    private String subtitle;
    /**
     * Like every field here, this stays null until set.
     */
    private String imageURL;
    private String photoCredit;
    private String bio;
    private String genericImageURL;
    private String alphabet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getPhotoCredit() {
        return photoCredit;
    }

    public void setPhotoCredit(String photoCredit) {
        this.photoCredit = photoCredit;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getGenericImageURL() {
        return genericImageURL;
    }

    public void setGenericImageURL(String genericImageURL) {
        this.genericImageURL = genericImageURL;
    }

    public String getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(String alphabet) {
        this.alphabet = alphabet;
    }
}
