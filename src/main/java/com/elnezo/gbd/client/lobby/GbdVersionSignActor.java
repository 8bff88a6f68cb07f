package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.elnezo.gbd.client.common.SignInsets;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wooden version sign in the setup room: a small "server:" caption over the big server address, a
 * "click to change" line, the version line beside the link bulb and, optionally, an update notice below
 * that opens its link when tapped. With a picker set, a click on the board lists the servers (the current
 * one marked "> ") plus an "+ add server" row.
 */
public class GbdVersionSignActor extends Group {

    /** the picker's answers: the UI never touches the server list or the lobby connection directly */
    public interface Picker {
        /** the servers to show, in order */
        java.util.List<String> entries();

        /** the currently used server address, marked in the rows */
        String current();

        /** the user picked a server */
        void select(String url);

        /** the user wants to add a server */
        void add();
    }

    //draws the text three times, shifted left and right, for a bolder look
    private static class BoldLabel extends Label {
        BoldLabel(CharSequence text, Label.LabelStyle style) {
            super(text, style);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // The shift grows with the label height but never drops below one pixel. A 40 px label
            // shifts 1 px and an 80 px label shifts 2 px.
            float offset = Math.max(1f, getHeight() * 0.025f);
            float baseX = getX();
            setX(baseX - offset);
            super.draw(batch, parentAlpha);
            setX(baseX + offset);
            super.draw(batch, parentAlpha);
            // The last pass draws at the real X, so the label ends where layout put it and the
            // shifted copies never move it.
            setX(baseX);
            super.draw(batch, parentAlpha);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(GbdVersionSignActor.class.getSimpleName());

    //font scale ceiling of the notice line
    private static final float MAX_FONT_SCALE = 1.35f;
    //ceiling of the big server address -- the picker rows too
    private static final float MAX_ADDRESS_SCALE = 4.0f;
    //side inset of the address line, share of the board width per side
    private static final float ADDRESS_SIDE_SHARE = 0.06f;
    private static final float ADDRESS_SHARE = 0.60f;
    private static final float INFO_SHARE = 0.62f; //of the board height while the notice is up: notice + rule get the rest
    private static final float BULB_SHARE = 0.90f; // of the version row height
    //gap between the bulb and the version text, in bulb widths
    private static final float BULB_GAP_SHARE = 0.20f;
    //text and rule color of the sign
    private static final Color SIGN_RED = GbdClientVisualDefs.SIGN_RED;
    private static final String LIST_MARK = "  v"; // marks the version line when a click opens the picker
    //the wooden sign plank's inner margin
    private static final SignInsets INSETS = SignInsets.POPUP_BOARD;

    private static final String ADD_ROW = "+ add server";

    private final BitmapFont font;
    private final Color nameColor;

    private Picker picker;
    private final java.util.List<Label> rows = new ArrayList<>();
    private boolean expanded;
    //what the board last got through show()
    private String shownInfo = "";
    private String shownNotice;

    private final GbdLinkBulb bulb = new GbdLinkBulb();
    //'server:' caption over the big address line
    private final Label header;
    private final Label address;
    //'click to change' under the address -- shown at rest only (the picker opens on a click anywhere on the plank, see expand())
    private final Label changeLabel;
    //sign-red rule under 'click to change'
    private final Image changeUnderline;
    private final Label info;
    private final Label notice;
    //sign-red rule under the notice text when it carries a link
    private final Image underline;
    private final Label.LabelStyle redStyle;
    private volatile String url;

    /** @param board the wooden sign plank; its min size is the actor's size */
    public GbdVersionSignActor(Drawable board, BitmapFont font, Color nameColor, Skin skin) {
        setName("version_sign");
        this.font = font;
        this.nameColor = SIGN_RED; //the given color is ignored, the sign always uses SIGN_RED
        Image background = new Image(board);
        background.setSize(board.getMinWidth(), board.getMinHeight());
        setSize(board.getMinWidth(), board.getMinHeight());
        this.redStyle = new Label.LabelStyle(font, SIGN_RED);
        this.header = new Label("server:", redStyle);
        this.address = new BoldLabel("", redStyle);
        this.changeLabel = new Label("click to change", redStyle);
        this.changeUnderline = new Image(skin.newDrawable("white", SIGN_RED));
        this.info = new Label("", redStyle);
        this.notice = new Label("", redStyle);
        this.underline = new Image(skin.newDrawable("white", SIGN_RED));
        addActor(background);
        addActor(header);
        addActor(address);
        addActor(changeLabel);
        addActor(changeUnderline);
        addActor(info);
        addActor(notice);
        addActor(underline);
        addActor(bulb);
        //the board is the button: children must not eat the click -- only the board listens
        for (int i = 0; i < getChildren().size; i++)
            getChildren().get(i).setTouchable(Touchable.disabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float eventX, float eventY) {
                if (expanded || (event.getTarget() instanceof Label)) //picker rows handle their own clicks
                    return;
                // The volatile url is read once into a local, so the null check and the open use
                // the same value even if show() runs in between.
                String link = url;
                // The link zone is the bottom 38% of the full board height: on a 200 px board,
                // taps below y = 76 open the link.
                if (link != null && eventY < getHeight() * (1 - INFO_SHARE)) { //tap the notice + rule to open the link
                    logger.info("opening update " + link);
                    Gdx.net.openURI(link);
                } else if (picker != null)
                    expand();
            }
        });
    }
    public void setPicker(Picker picker) {
        this.picker = picker;
    }

    public void showLink(GbdVersionSign.Link link) {
        bulb.show(link);
    }

    /**
     * @param infoText the server address, optionally followed by '\n' and the version line
     * @param noticeUpdatedLine the update notice, null for none
     * @param noticeLink url to open when the notice is tapped, null to omit; ignored without a notice
     */
    public void show(String infoText, String noticeUpdatedLine, String noticeLink) {
        url = noticeUpdatedLine == null ? null : noticeLink; //a link only exists with a notice above it
        shownInfo = infoText;
        shownNotice = noticeUpdatedLine;
        // While the picker is open the new data is only stored. collapse() renders it when a row
        // is picked.
        if (expanded)
            return;
        render();
    }

    private void render() {
        int nl = shownInfo.indexOf('\n');
        // Only the text before the first newline is the address. Without a newline the whole text
        // is the address and the version line stays empty.
        String serverAddress = GbdServerList.display(nl < 0 ? shownInfo : shownInfo.substring(0, nl));
        String meta = nl < 0 ? "" : shownInfo.substring(nl + 1);
        // The mark is added only when a picker is set, since without one a click on the board
        // opens nothing.
        if (picker != null)
            meta += LIST_MARK;
        String updatedLine = shownNotice;
        hideRows(); //an open picker view closes with the fresh data
        header.setVisible(true);
        address.setVisible(true);
        changeLabel.setVisible(true);
        changeUnderline.setVisible(true);
        info.setVisible(true);
        float innerX = INSETS.getContentX(getWidth());
        float innerY = INSETS.getContentY(getHeight());
        float innerW = INSETS.getContentWidth(getWidth());
        float innerH = INSETS.getContentHeight(getHeight());
        //rows from the top: caption, address, 'click to change', version line; the notice below them if any
        float top = updatedLine == null ? innerH : innerH * INFO_SHARE;
        float headerH = top * 0.17f;
        float addressH = top * 0.32f;
        float buttonH = top * 0.23f;
        // The version row gets what is left, 28%: with top = 100 the rows are 17, 32, 23 and 28
        // high.
        float cellH = top - headerH - addressH - buttonH;
        float bulbSz = cellH * BULB_SHARE;
        // The version text starts past the bulb plus a fifth of its width: a 25.2 bulb puts the
        // text 30.24 right of the inner edge.
        float textX = innerX + bulbSz * (1 + BULB_GAP_SHARE);
        // The address uses the board width less 6% per side rather than the plank insets, so its
        // rect can differ from the other rows.
        float labelX = getWidth() * ADDRESS_SIDE_SHARE;
        fit(header, "server:", innerX, innerY + innerH - headerH, innerW, headerH, 1.1475f);
        fit(address, serverAddress, labelX, innerY + innerH - headerH - addressH, getWidth() - 2 * labelX, addressH,
            MAX_ADDRESS_SCALE);
        fit(changeLabel, "click to change", innerX, innerY + innerH - headerH - addressH - buttonH, innerW, buttonH,
            1.5525f);
        // These are read after fit(), so they are the scaled text sizes and the rule matches the
        // rendered text rather than the row.
        float buttonTxtW = changeLabel.getPrefWidth();
        float buttonTxtH = changeLabel.getPrefHeight();
        float buttonThick = Math.max(1.5f, buttonTxtH * 0.07f);
        // The rule is centered under the text and lifted 12% of the text height from its bottom,
        // and it is at least 1.5 px thick.
        changeUnderline.setBounds(innerX + (innerW - buttonTxtW) / 2,
                innerY + innerH - headerH - addressH - buttonH + (buttonH - buttonTxtH) / 2 + buttonTxtH * 0.12f,
                buttonTxtW, buttonThick);
        bulb.setVisible(true);
        bulb.setBulbSize(bulbSz);
        bulb.setPosition(innerX, innerY + innerH - top + (cellH - bulbSz) / 2);
        // The version text runs from past the bulb to the right content edge.
        fit(info, meta, textX, innerY + innerH - top, innerX + innerW - textX, cellH, 1.6875f);
        if (updatedLine == null) {
            this.notice.setVisible(false);
            this.underline.setVisible(false);
            return;
        }

        this.notice.setStyle(redStyle);
        fit(this.notice, updatedLine, innerX, innerY, innerW, innerH - top, MAX_FONT_SCALE);
        //a rule under the text when there is a link target, as wide as the rendered text
        this.underline.setVisible(url != null);
        // url was set by show() before this render, so the rule appears exactly when the notice
        // carries a link.
        if (url != null) {
            float txtW = this.notice.getPrefWidth();
            float txtH = this.notice.getPrefHeight();
            float thickness = Math.max(1.5f, txtH * 0.07f);
            this.underline.setBounds(innerX + (innerW - txtW) / 2,
                innerY + (innerH - top - txtH) / 2 + txtH * 0.12f, txtW, thickness);
        }
    }

    /**
     * Fresh rows are built on every open. render() removes them again through hideRows(), so rows
     * never pile up.
     */
    private void expand() {
        expanded = true;
        bulb.setVisible(false);
        this.header.setVisible(false);
        this.address.setVisible(false);
        this.changeLabel.setVisible(false);
        this.changeUnderline.setVisible(false);
        this.info.setVisible(false);
        this.notice.setVisible(false);
        this.underline.setVisible(false);
        java.util.List<String> entries = picker.entries();
        int rowCount = entries.size() + 1; //entries + the add row
        float innerX = INSETS.getContentX(getWidth());
        float innerW = INSETS.getContentWidth(getWidth());
        // Rows share the inner height evenly: three servers plus the add row give four rows of a
        // quarter each, and with no servers the add row fills it.
        float rowH = INSETS.getContentHeight(getHeight()) / rowCount;
        for (int i = 0; i < rowCount; i++) {
            boolean addRow = (i == entries.size());
            final String entry = addRow ? null : entries.get(i);
            boolean current = !addRow && entry.equals(picker.current());
            // Rows are added after the constructor disabled touch on the children, so they stay
            // touchable and take their own clicks. The board listener skips Label targets.
            Label row = new BoldLabel("", new Label.LabelStyle(font, SIGN_RED));
            row.setAlignment(Align.center);
            String line = addRow ? ADD_ROW : GbdServerList.display(entry);
            fit(row, current ? "> " + line : line, innerX, INSETS.getContentY(getHeight()) + INSETS.getContentHeight(getHeight()) - rowH * (i + 1), innerW,
                rowH,
                MAX_ADDRESS_SCALE); //the big address line's ceiling
            final boolean add = addRow;
            row.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float eventX, float eventY) {
                    // Closing first means a show() triggered by the picker's callback renders at
                    // once instead of only being stored.
                    collapse();
                    if (add)
                        picker.add();
                    else
                        picker.select(entry);
                }
            });
            rows.add(row);
            addActor(row);
        }
    }

    //back to whatever last passed through show()
    private void collapse() {
        expanded = false;
        render();
    }

    private void hideRows() {
        for (Label row : rows)
            row.remove();
        rows.clear();
    }

    //largest scale under the ceiling that fits the rect, text centered in it
    private static void fit(Label label, String text, float areaX, float areaY, float maxWidth, float maxHeight,
                            float ceiling) {
        label.setVisible(true);
        label.setAlignment(Align.center);
        label.setText(text);
        // Reset to 1 before measuring: preferred sizes follow the font scale, so measuring at the
        // previous scale would compound it.
        label.setFontScale(1);
        // The tighter of the two ratios wins, capped by the ceiling: text 200×20 in a 100×30 rect
        // with ceiling 4 gets min(4, 0.5, 1.5) = 0.5.
        float get = Math.min(ceiling, Math.min(maxWidth / label.getPrefWidth(), maxHeight / label.getPrefHeight()));
        label.setFontScale(get);
        // The bounds cover the whole rect, and center alignment places the text inside it.
        label.setBounds(areaX, areaY, maxWidth, maxHeight);
    }
}
