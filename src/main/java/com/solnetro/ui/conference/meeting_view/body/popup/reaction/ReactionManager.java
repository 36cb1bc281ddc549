/*
 * Sends the app user's reaction changes to the meeting and applies reaction updates to
 * participants and the meeting view. sendReactionChangeRequest finds the app user in the running
 * conference and sends a REACTION state change through MessageBuilder. On success,
 * onReactionChange stores the new reaction and refreshes that participant in the meeting scene; on
 * failure, the previous reaction is put back. The two query methods read reactions from the
 * running conference and answer false when no conference is running.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.reaction;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ChangedState;
import com.solnetro.conference.participants.ClientParticipant;

import java.util.Collection;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReactionManager {

    private Logger logger = LoggerFactory.getLogger(ReactionManager.class.getName());
    /**
     * Lazily creates the single shared instance; synchronized so that two concurrent first calls
     * cannot each create one.
     */
    public static synchronized ReactionManager getInstance() {
        if (reactionManager == null) {
            reactionManager = new ReactionManager();
        }
        return reactionManager;
    }
    private static ReactionManager reactionManager;

    private ReactionManager() {

    }

    public void sendReactionChangeRequest(Reaction currReaction, Reaction prevReaction) throws JSONException {

        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance().getParticipantID());

        RetransmittedMessage.SuccessCallback successCallback = () -> onReactionChange(clientParticipant, currReaction);

        // On failure the participant's reaction is reset to prevReaction, so it does not keep
        // currReaction after a rejected request.
        RetransmittedMessage.FailedCallback failedCallback = (errorMessage, desc) -> clientParticipant.setReaction(prevReaction);

        MessageBuilder.getInstance().changeParticipantState(RunningConferenceManager.getInstance().getRunningConference(),
                ChangedState.REACTION, "reaction", currReaction.getReactID(), successCallback, failedCallback);
    }

    public void onReactionChange(ClientParticipant clientParticipant, Reaction reaction) {

        // Guards the success callback firing after the meeting has ended, when there is no running
        // conference whose meeting scene could be refreshed.
        if(!RunningConferenceManager.getInstance().isConferenceRunning())
            return;

        clientParticipant.setReaction(reaction);
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();

        conference.getMeetingScene().onParticipantStateChange(clientParticipant);

        if(reaction != Reaction.NO_REACTION) {
        }
    }

    public boolean isAppUserReacting(){
        if(!RunningConferenceManager.getInstance().isConferenceRunning())
            return false;

        return RunningConferenceManager.getInstance().getRunningConference()
                .getParticipant(Configurations.getInstance().getParticipantID()).getReaction() != Reaction.NO_REACTION;
    }

    public boolean meetingReactionStatus(){
        if(!RunningConferenceManager.getInstance().isConferenceRunning())
            return false;

        Collection<ClientParticipant> clientParticipantCollection = RunningConferenceManager.getInstance().getRunningConference().getParticipantList();
        // Returns at the first participant whose reaction is not NO_REACTION; an empty participant
        // list yields false.
        for(ClientParticipant clientParticipant : clientParticipantCollection)
            if(clientParticipant.getReaction() != Reaction.NO_REACTION)
                return true;
        return false;
    }

}
