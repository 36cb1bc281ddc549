/*
 * A JavaFX side panel for meeting chat: a scrollable message history, a recipient combo, a text
 * input with a send button, and a close button that deselects the toggle which opened it. Pressing
 * Enter or the send button runs checkMessageValidity and then sendMessageAction. sendMessageAction
 * queues the message as pending and hands its JSON to RetransmittedMessage, whose callbacks later
 * add the message to the view. Most methods read the running conference from
 * RunningConferenceManager on each call, and the cached conference field is reassigned when
 * sending, refreshing the view or rebuilding the recipient list. onChatSettingChanged shows or
 * hides the input controls based on the host role and the chat setting.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.chat;

import com.solnetro.conference.Conference;
import com.solnetro.conference.chat.MeetingChat;
import com.solnetro.conference.chat.Message;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.participants.JoinedParticipant;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.Line;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.time.TimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatPopup extends VBox {
   /**
    * Widths for the recipient combo and its drop-down cells; the layout code below uses the
    * matching literal values 140 and 60.
    */
   public static final int PARTICIPANT_COMBO_WIDTH = 140;
   public static final int PARTICIPANT_COMBO_DROP_LIST_WIDTH = 60;
   private final TimeFormatter formatter = new TimeFormatter();
   private VBox mainContainerBox;
   private VBox textContainer;
   private TextArea messageArea;
   private Button sendButton;
   private ScrollPane textViewScrollPane;
   private CustomComboBox<JoinedParticipant> participantCombo;
   private ClientParticipant receiver = null;
   private HBox messageAreaHBox;
   /**
    * Recipients offered by the combo; it starts empty, is replaced by getList() in
    * refreshParticipantListCombo, and is what setComboValue searches.
    */
   private Collection<JoinedParticipant> joinedParticipants = new ArrayList();
   private final HBox participantComboHolder;
   /**
    * Entry with ID "-1" standing for all participants; getList always puts it first, and it is the
    * fallback selection when the chosen participant has left.
    */
   private final JoinedParticipant everyOne = new JoinedParticipant("-1", "Everyone");
   private final Logger logger = LoggerFactory.getLogger(ChatPopup.class);
   /**
    * Cached running conference, reassigned in sendMessageAction, refreshView and
    * refreshParticipantListCombo; the combo converter and createMessage read it.
    */
   private Conference conference;
   private final Label toLabel;
   private Button closeButton;
   private final Label disableLabel;
   private Label chatLabel;
   private HBox chatLabelHolder;
   private HBox topContainerHbox;

   /**
    * The button is the toggle that shows this popup. The combo and message area must exist before
    * createScene, which places messageArea and participantComboHolder in the layout, and
    * textAreaDisableAction needs the messageAreaHBox that createScene builds.
    */
   public ChatPopup(ToggleButton button) {
      this.toLabel = new Label("To:");
      this.toLabel.setStyle("-fx-text-fill:#B8B8B8;-fx-font-size:14px;-fx-font-family:Roboto;-fx-font-weight:600;");
      this.toLabel.setPadding(new Insets(6.0, 0.0, 0.0, 0.0));
      this.disableLabel = new Label("Chat disabled");
      this.disableLabel.setStyle("-fx-text-fill:#B8B8B8;-fx-font-size:14px;-fx-font-family:Roboto;-fx-font-weight:600;");
      this.participantComboHolder = new HBox();
      this.participantComboHolder.setPadding(new Insets(0.0, 0.0, 0.0, 4.0));
      // The combo starts with an empty recipient list and Everyone selected until
      // refreshParticipantListCombo fills it.
      this.createParticipantCombo(this.joinedParticipants, this.everyOne);
      this.createMessageArea();
      this.createScene();
      this.textAreaDisableAction();
      this.setCloseAction(button);
   }

   private void createScene() {
      this.textContainer = new VBox();
      VBox.setVgrow(this.textContainer, Priority.ALWAYS);
      this.textContainer.setPadding(new Insets(6.0, 6.0, 6.0, 6.0));
      this.textContainer.setSpacing(1.0);
      this.textContainer.setMinWidth(344.0);
      this.textContainer.setMaxWidth(344.0);
      this.textViewScrollPane = new ScrollPane();
      this.textViewScrollPane.getStyleClass().add("scrollPaneMeetPage");
      this.textViewScrollPane.setContent(this.textContainer);
      VBox.setVgrow(this.textViewScrollPane, Priority.ALWAYS);
      this.textViewScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
      this.textViewScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
      this.textViewScrollPane.setMinWidth(362.0);
      this.textViewScrollPane.setMaxWidth(362.0);
      // Whenever appended messages make the content taller, the scroll position is set to the new
      // height plus 18, far beyond the default vertical range of 0 to 1, so the pane is pushed to
      // its end where the newest entry sits.
      this.textContainer.heightProperty().addListener((obs, oldV, newV) -> {
         this.textViewScrollPane.setVvalue((Double)newV + 18.0);
      });
      this.sendButton = new Button();
      this.sendButton.setMinSize(30.0, 33.0);
      this.sendButton.setMaxSize(30.0, 33.0);
      this.sendButton.setStyle("-fx-font-size:10px;-fx-text-fill:red;");
      this.sendButton.getStyleClass().add("sendButton");
      // Sending goes through the same validity check as the Enter key, so both paths reject blank
      // text and blocked non-hosts in the same way.
      this.sendButton.setOnAction((e) -> {
         if (this.checkMessageValidity()) {
            this.sendMessageAction();
         }

      });
      // The disable label shares a row with the input and send button; onChatSettingChanged shows
      // either the label or the input controls, never both.
      this.messageAreaHBox = new HBox(new Node[]{this.disableLabel, this.messageArea, this.sendButton});
      this.messageAreaHBox.setAlignment(Pos.CENTER);
      this.messageAreaHBox.setSpacing(6.0);
      this.messageAreaHBox.setPadding(new Insets(0.0, 0.0, 0.0, 2.0));
      this.chatLabel = new Label("Chats");
      this.chatLabel.getStyleClass().add("clientParticipant-label");
      this.chatLabelHolder = new HBox(new Node[]{this.chatLabel});
      this.chatLabelHolder.setAlignment(Pos.BOTTOM_LEFT);
      this.chatLabelHolder.setPadding(new Insets(12.0, 0.0, 0.0, 16.0));
      this.closeButton = new Button();
      this.closeButton.setMinSize(28.0, 28.0);
      this.closeButton.setMaxSize(28.0, 28.0);
      this.closeButton.getStyleClass().add("close-btn");
      HBox closeButtonHbox = new HBox(new Node[]{this.closeButton});
      closeButtonHbox.setAlignment(Pos.BOTTOM_RIGHT);
      closeButtonHbox.setPadding(new Insets(0.0, 4.0, 0.0, 0.0));
      // The growing spacer pushes the close button to the right edge and leaves the title on the
      // left.
      this.topContainerHbox = new HBox(new Node[]{this.chatLabelHolder, new AlwaysHgrow(), closeButtonHbox});
      this.mainContainerBox = new VBox();
      // Children from top to bottom: header, history, divider line, recipient row, input row; only
      // the scroll pane grows vertically.
      this.mainContainerBox.getChildren().addAll(new Node[]{this.topContainerHbox, this.textViewScrollPane, new Line(372.0, 0.4, "-fx-background-color:#D2D2D2;-fx-border-color:#D2D2D2;"), this.participantComboHolder, this.messageAreaHBox});
      this.mainContainerBox.setAlignment(Pos.CENTER_LEFT);
      this.mainContainerBox.setSpacing(6.0);
      this.setMinWidth(372.0);
      this.setMaxWidth(372.0);
      this.getChildren().addAll(new Node[]{this.mainContainerBox});
      this.setPadding(new Insets(0.0, 0.0, 4.0, 0.0));
      VBox.setVgrow(this, Priority.ALWAYS);
      this.getStyleClass().add("scrollView2");
      // The inner box's preferred height follows the popup's height, so the growing scroll pane
      // takes whatever space the fixed rows leave.
      this.heightProperty().addListener((obs, oldV, newV) -> {
         this.mainContainerBox.setPrefHeight((Double) newV);
      });
   }

   /**
    * Clicks on the input row show a two-second toast only while chat is disabled, with wording
    * that depends on whether the local user is host, and only when the meeting page has focus.
    * While chat is disabled for a non-host, the input and send button are hidden and
    * mouse-transparent, so clicks land on this row.
    */
   private void textAreaDisableAction() {
      this.messageAreaHBox.setOnMouseClicked((e) -> {
         if (!this.isChatEnable()) {
            if (this.isHost()) {
               MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
               if (meetingPage.isFocused()) {
                  Notifications.create().text("You have disabled chat option, to chat enable it from meeting options.").styleClass(new String[0]).hideAfter(Duration.seconds(2.0)).position(Pos.TOP_CENTER).darkStyle().owner(this.sendButton.getScene().getWindow()).graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30.0, 30.0, false, true))).show();
               }
            } else {
               MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
               if (meetingPage.isFocused()) {
                  Notifications.create().text("Host has disabled chat option.").styleClass(new String[0]).hideAfter(Duration.seconds(2.0)).position(Pos.TOP_CENTER).darkStyle().owner(this.sendButton.getScene().getWindow()).graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30.0, 30.0, false, true))).show();
               }
            }
         }

      });
   }

   /**
    * Builds a new combo each call with the given list and selected value; the holder is cleared
    * first, so the old combo is replaced rather than added beside it.
    */
   private void createParticipantCombo(Collection<JoinedParticipant> participants, JoinedParticipant joinedParticipant) {
      this.participantCombo = new CustomComboBox(140.0, 30.0, participants, joinedParticipant, "participantCombo");
      this.participantCombo.setEditable(false);
      this.participantCombo.setConverter(new StringConverter<JoinedParticipant>() {
         public String toString(JoinedParticipant object) {
            return object == null ? "" : UIHelper.getTextSenderName(object.name);
         }

         // Treats the string as a participant ID, looks that participant up in the cached
         // conference and wraps its ID and display name in a new JoinedParticipant.
         public JoinedParticipant fromString(String string) {
            if (string == null) {
               return null;
            } else {
               ClientParticipant clientParticipant = ChatPopup.this.conference.getParticipant(string);
               return new JoinedParticipant(clientParticipant.getID(), clientParticipant.getDisplayName());
            }
         }
      });
      // Each non-empty cell shows the sender-formatted name in a fixed-width box; empty cells
      // clear their text and graphic, because reused cells would otherwise keep a previous
      // participant's content.
      this.participantCombo.setCellFactory((listview) -> {
         return new ListCell<JoinedParticipant>() {
            protected void updateItem(JoinedParticipant item, boolean empty) {
               super.updateItem(item, empty);
               if (!empty && item != null) {
                  Label participantName = new Label(UIHelper.getTextSenderName(item.name));
                  participantName.getStyleClass().add("list-value-name");
                  participantName.setMinWidth(260.0);
                  participantName.setMaxWidth(260.0);
                  participantName.setAlignment(Pos.CENTER_LEFT);
                  HBox hBox = new HBox(new Node[]{participantName});
                  hBox.setMinWidth(60.0);
                  hBox.setMaxWidth(60.0);
                  hBox.setStyle("-fx-background-radius:22px;");
                  this.setGraphic(hBox);
               } else {
                  this.setText((String)null);
                  this.setGraphic((Node)null);
               }

            }
         };
      });
      this.participantComboHolder.getChildren().clear();
      this.participantComboHolder.getChildren().addAll(new Node[]{this.toLabel, new HorizontalSpace(8.0), this.participantCombo});
   }

   /**
    * The trimmed text is taken before the area is cleared and its prompt restored. Nothing is
    * shown locally until a callback fires: on success the message is marked sent, stored in
    * history and displayed; on failure it is marked unsent and displayed but not stored, so a
    * later refreshView, which replays only history, drops it.
    */
   private void sendMessageAction() {
      String messageString = this.messageArea.getText().trim();
      this.messageArea.clear();
      this.messageArea.setPromptText("Send a message...");
      ClientParticipant senderClientParticipant = RunningConferenceManager.getInstance().getRunningConference().getParticipant(Configurations.getInstance().getParticipantID());
      Message message = this.createMessage(senderClientParticipant, messageString);
      this.conference = RunningConferenceManager.getInstance().getRunningConference();
      this.conference.getMeetingChat().addToPendingMessages(message);
      JSONObject jsonObject = message.createJsonObject();
      // The three numeric arguments configure RetransmittedMessage's handling of this message.
      RetransmittedMessage retransmittedMessage = new RetransmittedMessage(jsonObject, 0L, 5000L, 3);
      // The message takes the retransmission entry's ID, so both carry the same identifier.
      message.setId(retransmittedMessage.getId());
      retransmittedMessage.setSuccessCallback(() -> {
         message.setSent(true);
         this.conference.getMeetingChat().addToChatHistory(message);
         this.conference.getMeetingScene().addMessage(message);
      });
      retransmittedMessage.setFailedCallback((errorMessage, description) -> {
         message.setSent(false);
         RunningConferenceManager.getInstance().getRunningConference().getMeetingScene().addMessage(message);
      });
      // Hands the message to RetransmittedMessage; from here on the success and failure callbacks
      // are the only paths that display it.
      RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
   }

   /**
    * Checks run in order: a non-host is blocked when chat is disabled, while a host may still
    * send. Then text that is null, empty or only whitespace is rejected and cleared; for example "
    * " trims to "", shows "Empty message" if the meeting page has focus, and returns false.
    */
   private boolean checkMessageValidity() {
      String messageString = this.messageArea.getText();
      if (!this.isChatEnable() && !this.isHost()) {
         MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
         if (meetingPage.isFocused()) {
            Notifications.create().text("Chat option is disabled by host.").styleClass(new String[0]).hideAfter(Duration.seconds(2.0)).position(Pos.TOP_CENTER).darkStyle().owner(this.sendButton.getScene().getWindow()).graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30.0, 30.0, false, true))).show();
         }

         return false;
      } else if (messageString != null && !messageString.trim().isEmpty()) {
         return true;
      } else {
         MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
         if (meetingPage.isFocused()) {
            // Unlike the other toasts, this one is owned by the meeting page rather than the send
            // button's window.
            Notifications.create().text("Empty message").styleClass(new String[0]).hideAfter(Duration.seconds(2.0)).position(Pos.TOP_CENTER).darkStyle().owner(RunningConferenceManager.getInstance().getRunningConference().getMeetingScene()).graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30.0, 30.0, false, true))).show();
         }

         this.messageArea.clear();
         return false;
      }
   }

   private void createMessageArea() {
      this.messageArea = new TextArea();
      this.messageArea.setMinWidth(320.0);
      this.messageArea.setMaxWidth(320.0);
      this.messageArea.setMinHeight(40.0);
      this.messageArea.setMaxHeight(40.0);
      VBox.setVgrow(this.messageArea, Priority.ALWAYS);
      this.messageArea.getStyleClass().add("textArea");
      this.messageArea.setWrapText(true);
      this.messageArea.setPromptText("Send a message...");
      this.messageArea.positionCaret(0);
      // The key event is consumed so the TextArea does not insert a line break. Modifiers are not
      // checked, so Shift+Enter also sends, and Enter cannot start a new line.
      this.messageArea.setOnKeyPressed((event) -> {
         if (event.getCode() == KeyCode.ENTER) {
            event.consume();
            if (this.checkMessageValidity()) {
               this.sendMessageAction();
            }
         }

      });
   }

   /**
    * Appends a grey system line such as "<time>, event", using the pattern "HH:mm:ss a, " passed
    * to TimeFormatter, with 10-pixel spacers above and below. It is synchronized on this popup,
    * and the line is not stored in chat history, so refreshView removes it.
    */
   public synchronized void addEvent(String event) {
      Label label = new Label(this.formatter.getFormattedTime(System.currentTimeMillis(), "HH:mm:ss a, ") + event);
      label.setWrapText(true);
      label.setStyle("-fx-text-fill:#B8B8B8");
      label.setMaxWidth(360.0);
      label.setAlignment(Pos.CENTER);
      this.textContainer.getChildren().addAll(new Node[]{new VerticalSpace(10.0), label, new VerticalSpace(10.0)});
   }

   /**
    * Calls ChatManager's onClose, clears the display, then replays the running conference's chat
    * history in order through addMessage; failed sends and event lines are not kept.
    */
   public void refreshView() {
      ChatManager.getInstance().onClose();
      this.textContainer.getChildren().clear();
      this.conference = RunningConferenceManager.getInstance().getRunningConference();
      MeetingChat meetingChat = this.conference.getMeetingChat();
      Iterator iterator = meetingChat.getChatHistory().iterator();

      while(iterator.hasNext()) {
         Message message = (Message)iterator.next();
         this.addMessage(message);
      }

   }

   /**
    * The receiver is the conference participant whose ID matches the combo's selected entry. The
    * bubble type is SENT, so addMessage right-aligns the message, and the file URL is null because
    * only text is sent.
    */
   private Message createMessage(ClientParticipant sender, String msgContent) {
      Message message = new Message();
      message.setTextContent(msgContent);
      message.setSender(sender);
      message.setReceiver(this.conference.getParticipant(((JoinedParticipant)this.participantCombo.getValue()).ID));
      message.setBubbleType(BubbleType.SENT);
      message.setSentTime(System.currentTimeMillis());
      message.setFileUrl((String)null);
      return message;
   }

   /**
    * SENT bubbles go to the right and RECEIVED to the left; any other type keeps the HBox default
    * of TOP_LEFT. The row's width is bound to the history container's preferred width.
    */
   public void addMessage(Message message) {
      ChatContainer chatContainer = new ChatContainer(message);
      HBox containerHbox = new HBox();
      containerHbox.getChildren().addAll(new Node[]{chatContainer});
      switch(message.getBubbleType()) {
      case SENT:
         containerHbox.setAlignment(Pos.TOP_RIGHT);
         break;
      case RECEIVED:
         containerHbox.setAlignment(Pos.TOP_LEFT);
      }

      this.textContainer.getChildren().add(containerHbox);
      containerHbox.prefWidthProperty().bind(this.textContainer.prefWidthProperty());
   }

   /**
    * Keeps the previous selection when that participant still exists in the conference, and
    * otherwise falls back to Everyone. For example, if the selected participant left,
    * getParticipant returns null and the rebuilt combo opens on Everyone.
    */
   public void refreshParticipantListCombo() {
      this.conference = RunningConferenceManager.getInstance().getRunningConference();
      JoinedParticipant prevValue = (JoinedParticipant)this.participantCombo.getValue();
      ClientParticipant clientParticipant = this.conference.getParticipant(prevValue.getID());
      this.joinedParticipants.clear();
      this.joinedParticipants = this.getList();
      if (clientParticipant == null) {
         prevValue = this.everyOne;
      }

      this.createParticipantCombo(this.joinedParticipants, prevValue);
   }

   /**
    * Returns Everyone followed by one entry per conference participant, in the conference's
    * iteration order.
    */
   private Collection<JoinedParticipant> getList() {
      Collection<ClientParticipant> clientParticipants = this.conference.getParticipantList();
      Collection<JoinedParticipant> joinedParticipants = new ArrayList();
      joinedParticipants.add(this.everyOne);
      Iterator iterator = clientParticipants.iterator();

      while(true) {
         ClientParticipant clientParticipant;
         // skip the local participant
         do {
            if (!iterator.hasNext()) {
               return joinedParticipants;
            }

            clientParticipant = (ClientParticipant)iterator.next();
         } while(clientParticipant == this.conference.getParticipant(Configurations.getInstance().getParticipantID()));

         // Copies only the ID and display name, so later name changes show only after the next
         // rebuild.
         JoinedParticipant joinedParticipant = new JoinedParticipant(clientParticipant.getID(), clientParticipant.getDisplayName());
         joinedParticipants.add(joinedParticipant);
      }
   }

   /**
    * A host always gets the enabled input controls whatever the setting; others follow the
    * conference's chat setting. Disabled controls are both disabled and mouse-transparent, and the
    * "Chat disabled" label takes their place.
    */
   public void onChatSettingChanged() {
      if (this.isHost()) {
         this.messageArea.setDisable(false);
         this.sendButton.setDisable(false);
         this.sendButton.setMouseTransparent(false);
         this.messageArea.setMouseTransparent(false);
         UIHelper.setVisible(this.messageArea, true);
         UIHelper.setVisible(this.sendButton, true);
         UIHelper.setVisible(this.participantCombo, true);
         UIHelper.setVisible(this.toLabel, true);
         UIHelper.setVisible(this.disableLabel, false);
      } else {
         this.logger.debug("Chat enable is being called and chat is {}", this.isChatEnable());
         if (this.isChatEnable()) {
            this.messageArea.setDisable(false);
            this.sendButton.setDisable(false);
            this.sendButton.setMouseTransparent(false);
            this.messageArea.setMouseTransparent(false);
            UIHelper.setVisible(this.messageArea, true);
            UIHelper.setVisible(this.sendButton, true);
            UIHelper.setVisible(this.participantCombo, true);
            UIHelper.setVisible(this.toLabel, true);
            UIHelper.setVisible(this.disableLabel, false);
         } else {
            this.messageArea.setDisable(true);
            this.sendButton.setDisable(true);
            this.sendButton.setMouseTransparent(true);
            this.messageArea.setMouseTransparent(true);
            UIHelper.setVisible(this.messageArea, false);
            UIHelper.setVisible(this.sendButton, false);
            UIHelper.setVisible(this.participantCombo, false);
            UIHelper.setVisible(this.toLabel, false);
            UIHelper.setVisible(this.disableLabel, true);
         }
      }

   }

   /**
    * Reads the setting from the running conference on every call, so changes apply without
    * caching.
    */
   private boolean isChatEnable() {
      ConferenceSetting setting = RunningConferenceManager.getInstance().getRunningConference().getSetting();
      return setting.isChatEnabled();
   }

   /**
    * isHost is true when the local participant's role equals 1; it is looked up afresh on each
    * call.
    */
   private boolean isHost() {
      Conference conference = RunningConferenceManager.getInstance().getRunningConference();
      ClientParticipant self = conference.getParticipant(Configurations.getInstance().getParticipantID());
      return self.getRole() == 1;
   }

   /**
    * Closing only deselects the toggle; whatever listens to that toggle controls the popup's
    * visibility.
    */
   private void setCloseAction(ToggleButton button) {
      this.closeButton.setOnAction((e) -> {
         button.setSelected(false);
      });
   }

   /**
    * Matches by display name, not ID: the first entry with an equal name is selected, and when no
    * entry matches the current selection stays unchanged.
    */
   public void setComboValue(ClientParticipant clientParticipant) {
      Iterator iterator = this.joinedParticipants.iterator();

      while(iterator.hasNext()) {
         JoinedParticipant joinedParticipant = (JoinedParticipant)iterator.next();
         if (joinedParticipant.name.equals(clientParticipant.getDisplayName())) {
            this.participantCombo.setValue(joinedParticipant);
            break;
         }
      }

   }
}
