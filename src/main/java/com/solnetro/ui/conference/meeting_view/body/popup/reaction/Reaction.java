/*
 * Lists the reactions a participant can show, each pairing a numeric ID used in signaling with a
 * display name and an image URL; getReaction maps a received ID back to its constant.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.reaction;

import com.solnetro.ui.util.resource.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Reaction {

    RAISE_HAND(1, "Raise Hand", Resource.getUrlAsString("images/icon/hand/raise_hand@3x.png")),
    /**
     * NO_REACTION carries ID -1 and no image resource, and getReaction(-1) returns this constant.
     */
    NO_REACTION(-1, "No reaction", "-1");

    private static Logger logger = LoggerFactory.getLogger(Reaction.class.getName());
    private int reactID;
    private String reactName;
    private String imageID;

    Reaction(int reactionID, String reactionName, String imageID) {
        this.reactID = reactionID;
        this.reactName = reactionName;
        this.imageID = imageID;
    }

    public int getReactID() {
        return reactID;
    }

    public String getReactName() {
        return reactName;
    }

    public String getImageID(){ return imageID; }

    public static Reaction getReaction(int reactionID) {

        for (Reaction reaction : Reaction.values()) {

            if (reaction.getReactID() == reactionID)
                return reaction;
        }

        // Any ID that matches no constant, such as 2, yields null, so callers must check before
        // use.
        return null;
    }

}
