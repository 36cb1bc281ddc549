/*
 * Builds an editable combo box of fixed size from an array or a collection, with a starting value
 * and a style class. When the popup opens, or the items are replaced, it scrolls the popup list to
 * the selected item, and it finds that list by a style-class lookup. Clicking the text editor
 * opens the popup.
 */
package com.solnetro.ui.custom_components.combobox;

import java.util.Collection;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

public class CustomComboBox <T> extends ComboBox<T> {

    public CustomComboBox(double width, double height, T[] arr, T def, String style) {
        getItems().addAll(arr);
        initiate(width, height, def, style);
    }

    public CustomComboBox(double width, double height, Collection<T> arr, T def, String style) {
        getItems().addAll(arr);
        initiate(width, height, def, style);
    }

    private void initiate(double width, double height, T def, String style) {
        setValue(def);
        setEditable(true);
        setMaxSize(width, height);
        setMinSize(width, height);
        getEditor().setStyle("-fx-background-color:transparent;-fx-highlight-fill: #0080EF;-fx-highlight-text-fill: black;");
        getStyleClass().add(style);

        showingProperty().addListener((observable, oldValue, newValue) -> {
            goToSelected(newValue);
        });

        getEditor().addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            show();
            // Consuming the click keeps it from reaching other handlers once the popup has been
            // opened.
            event.consume();
        });
    }

    public void resetItems(T[] arr,int index) {

        getItems().clear();
        getItems().addAll(arr);
        // The index must lie within arr; for example index 2 selects the third item, and an index
        // out of range throws.
        setValue(arr[index]);
        goToSelected(true);
    }

    public void resetItems(T[] arr) {

        getItems().clear();
        getItems().addAll(arr);
        // The current value is kept, and the list scrolls to it only if it is still among the new
        // items.
        goToSelected(true);
    }

    private void goToSelected(boolean newValue) {
        if (!newValue) {
            return;
        }

        ListView<T> listView = getListView(this);
        // The lookup can come back empty, for example before the popup has been built; in that
        // case nothing scrolls.
        if (listView == null) {
            return;
        }

        int defaultIndex = getItems().indexOf(getValue());
        // Index 0 is already at the top, and -1 means the value is not among the items (for
        // example a typed value), so neither case scrolls.
        if (defaultIndex <= 0) {
            return;
        }

        listView.scrollTo(defaultIndex);
    }

    // Finds the popup list of the combo box by its style class
    private ListView<T> getListView(ComboBox<T> comboBox) {
        ListView<T> listView = null;

        // Only a ListView carrying the meeting_list-view style class is found; a combo box without
        // one never scrolls.
        for (Node node : comboBox.lookupAll(".meeting_list-view")) {
            if (node instanceof ListView) {
                listView = (ListView<T>) node;
                break;
            }
        }

        return listView;
    }
}
