package com.elnezo.gbd.client.lobby.shop;

import com.badlogic.gdx.files.FileHandle;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The files the shop room is built from: the still picture, the keys that drive the
 * shopkeeper's clip, the layout and the item images.
 */
public class ShopRoomArt {

    public FileHandle still;
    public FileHandle keysJson;
    /**
     * The glow effect file.
     */
    public FileHandle glowEffect;
    public FileHandle glowImages;    // the glow's images
    public FileHandle layout;        // the counter's top, the tag's anatomy and every item's placement
    public FileHandle tag;           // the price tag
    public FileHandle coin;          // the coin
    public FileHandle priceFont;     // the digits' font

    // Only the items that have an image file
    public final Map<GbdEntityType, FileHandle> items = new EnumMap<>(GbdEntityType.class);

    /**
     * The art of a published shop folder, by fixed file names.
     */
    public static ShopRoomArt fromPublished(FileHandle shopDir, FileHandle glowEffect,
            FileHandle glowImages, FileHandle priceFont) {
        ShopRoomArt art = new ShopRoomArt();
        art.still = shopDir.child("still.jpg");
        // The clip reads its frame files relative to this file's folder, keys/.
        art.keysJson = shopDir.child("keys/keys.json");
        art.layout = shopDir.child("layout.json");
        art.tag = shopDir.child("tag.png");
        art.coin = shopDir.child("coin.png");
        art.glowEffect = glowEffect;
        art.glowImages = glowImages;
        art.priceFont = priceFont;
        // An item without an image is simply left out of items
        for (GbdEntityType type : GbdEntityType.values()) {
            // The file name is the enum constant as written, such as items/CLUB.png.
            FileHandle f = shopDir.child("items/" + type.name() + ".png");
            // A missing image fails only when layout.json lists that item, with "No image".
            if (f.exists()) {
                art.items.put(type, f);
            }
        }
        return art;
    }
}
