/*
 * Builds the login request and reports on stored credentials for the login screens, through one
 * lazily created shared instance. getLoginMessage reads the account id and display name from
 * Configurations, while firstInstanceLoggedIn reads the raw preference keys.
 */
package com.solnetro.ui.start.login;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.PreferenceManager;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginAction {

    private Logger logger= LoggerFactory.getLogger(LoginAction.class);

    private static LoginAction instance=null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public static synchronized LoginAction getInstance(){
        if(instance==null) instance=new LoginAction();
        return instance;
    }

    private LoginAction(){

    }

    public boolean isLoginEnabled(){
        String mailAddress= Configurations.getInstance().getAccountUid();
        String password= Configurations.getInstance().getAccountPassword();
        // The result depends only on the remember-me flag; the id and password read above do not
        // change it.
        return  Configurations.getInstance().isRememberMe();
    }

    public boolean firstInstanceLoggedIn(){
        String userName=PreferenceManager.getInstance().get("ACCOUNT_UID",null);
        String password=PreferenceManager.getInstance().get("ACCOUNT_PASSWORD",null);
        logger.debug("first instance login id is {}",userName);
        // Null and empty are treated alike: both stored values must be non-empty for a true
        // result.
        if(userName==null || userName.isEmpty() || password==null || password.isEmpty()){
            return false;
        }
        return true;
    }

    public RetransmittedMessage getLoginMessage(){
        JSONObject loginJson= new JSONObject();
        MessageBuilder.getInstance().addMandatoryFields(loginJson,4,"Login", Configurations.getInstance().getAccountUid());
        String displayName= Configurations.getInstance().getAccountDisplayName();
        // When the display name is null or empty, the field is left out of the request rather than
        // sent blank.
        if(displayName!=null && !displayName.isEmpty()){
            loginJson.put("dName",displayName);
        }
        // Callers attach callbacks to this wrapper and then queue it themselves.
        RetransmittedMessage retransmittedMessage= new RetransmittedMessage(loginJson,0,5000,3);
        return retransmittedMessage;
    }

}
