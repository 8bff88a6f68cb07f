package com.elnezo.gbd.client.common;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.composites.CompositeActorFactory;
import com.elnezo.gain.shared.entities.composites.CompositeTemplate;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldPattern;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class for loading and operating on goblin composite templates and instantiating them according to a goblin (and
 * player) property
 */
public class GbdTemplates {

  private static Logger logger = LoggerFactory.getLogger(GbdTemplates.class.getSimpleName());

  /**
   * Each later file in the constructor is merged with putAll, so a group name repeated across
   * files keeps the definition from the file read last.
   */
  public final String mainTemplatesFile = GainSharedResources.getCoreImageDir(false)+File.separator+"goblin.svg";
  public final String playerTemplatesFile = GainSharedResources.getCoreImageDir(false)+File.separator+"player.svg";
  public final String profileTemplatesFile = GainSharedResources.getCoreImageDir(false)+File.separator+"profile.svg";
  public final String shopTemplateFile = GainSharedResources.getCoreImageDir(false)+File.separator+"shop.svg";

  //part names used in the svg templates:
  public static final String earsKey = "ears";
  public static final String noseKey = "nose";
  public static final String eyesKey = "eyes";

  private static final String goblinGroup = "goblin";
  private static final String playerGroup = "player";
  private static final String symGroup = "sym";
  private static final String shopGroup = "shop";
  private static final String equipmentGroup = "equip";
  private static final String profile1Group = "profile1";
  private static final String profile2Group = "profile2";

  //noinspection SpellCheckingInspection
  private static final String[] profileEyeKeys = new String[]{"eyes_small","eyes_medium","eyes_large"};
  private static final String[] profileEarKeys = new String[]{"ears_small","ears_medium","ears_large"};
  private static final String[] profileNoseKeys = new String[]{"nose_small","nose_medium","nose_large"};
  private static final String[] profileMouthKeys = new String[]{"mouth1","mouth2","mouth3"};
  private static final String[] profileHeadKeys = new String[]{"head1","head2"};

  private static final String gidGroup = "gid";

  Map<String, CompositeTemplate> templates;

  /**
   * ctor
   * @param ssPrefix - spritesheet prefix passed on to the svg template reader
   */
  public GbdTemplates(String ssPrefix) {
    // The main file is read first and its map becomes the store that the profile, shop and player
    // files are merged into.
    FileHandle mainSvgHandle = Gdx.files.internal(mainTemplatesFile);

    templates = CompositeActorFactory.readSvg(ssPrefix,mainSvgHandle.read());

    FileHandle profileSvgHandle = Gdx.files.internal(profileTemplatesFile);
    templates.putAll(CompositeActorFactory.readSvg(ssPrefix,profileSvgHandle.read()));

    FileHandle shopSvgHandle = Gdx.files.internal(shopTemplateFile);
    templates.putAll(CompositeActorFactory.readSvg(ssPrefix,shopSvgHandle.read()));

    FileHandle playerTemplatesHandle = Gdx.files.internal(playerTemplatesFile);
    templates.putAll(CompositeActorFactory.readSvg(ssPrefix,playerTemplatesHandle.read()));

    logger.info("registering original template dimensions");
    // Every group registered here must exist in the loaded files, otherwise the get returns null
    // and construction fails.
    GainActor.registerNamedDimension(goblinGroup,templates.get(goblinGroup).getDimension());
    GainActor.registerNamedDimension(playerGroup,templates.get(playerGroup).getDimension());
    GainActor.registerNamedDimension(profile1Group,templates.get(profile1Group).getDimension());
    GainActor.registerNamedDimension(profile2Group,templates.get(profile2Group).getDimension());
    GainActor.registerNamedDimension(shopGroup,templates.get(shopGroup).getDimension());
    GainActor.registerNamedDimension(symGroup,templates.get(symGroup).getDimension());

    GainDimension2D gDim = templates.get(goblinGroup).getDimension();
    GainDimension2D  eDim = templates.get(equipmentGroup).getDimension();
    // A size mismatch is only logged and construction carries on.
    if (!eDim.equals(gDim)) {
      logger.error("equipment group dim should match goblin's");
    }
  }

  /**
   * Returns the first part whose name matches, skips parts without a name and returns null when
   * nothing matches.
   */
  public static Entity findByName (String name, List<Entity> parts)
  {
    for (Entity e : parts)
    {
      //handle root name - its ok if its missing
      if (EntityShared.getName(e)!=null && EntityShared.getName(e).equals(name)) return e;
    }
    //not found
    return null;
  }

  private static void scaleProfile(GoblinVisibleProperties gvp,Entity root)
  {
    float profileScale = 1f;
    // Sizes other than 1 to 3 keep the default scale of 1.0.
    switch(gvp.getSize())
    {
      case 1:
        // scale at 1.0, the default
        break;
      case 2: // medium
        profileScale = 1.2f;
        break;
      case 3: //large
        profileScale = 1.5f;
        break;
    }
    EntityVisual.setScale(root,new Span(profileScale));
  }

  /**
   * instantiates a profile for a goblin from given goblin properties, with visual aspects prone to randomisation
   * (determined by the passed goblin id)
   * @param goblinId - the original goblin's id
   * @param gvp - the visible properties of the goblin
   * @param newId - the id to give to the new instantiated template
   * @return the root and the selected profile parts
   */
  public List<Entity> instantiateGoblinProfile(int goblinId, GoblinVisibleProperties gvp, int newId)
  {
    // The goblin id should not be negative, since a negative remainder would index outside the key
    // arrays.
    int fixedRandHeadById = goblinId%GbdClientVisualDefs.numProfileHeads;
    int fixedRandMouthById = goblinId%GbdClientVisualDefs.numProfileMouths;
    String eyesKey;
    String noseKey;
    String earsKey;
    String mouthKey;
    String headKey;
    // A head remainder of 0 picks profile1 and any other value picks profile2, so the head key and
    // the profile group always vary together.
    String profileGroup = (fixedRandHeadById==0) ? profile1Group : profile2Group;
    // Eye, nose and ear sizes must be 1 to 3; they map to array indexes 0 to 2, so size 2 picks
    // the medium key.
    eyesKey = profileEyeKeys[gvp.getEyeSize()-1];
    noseKey = profileNoseKeys[gvp.getNoseSize()-1];
    earsKey = profileEarKeys[gvp.getEarSize()-1];
    mouthKey = profileMouthKeys[fixedRandMouthById];
    // The remainders must stay within the arrays, which hold 2 heads and 3 mouths.
    headKey = profileHeadKeys[fixedRandHeadById];

    // Inside this method these locals shadow the static part keys of the same names.
    Set<String> legalKeys = new HashSet<>(Arrays.asList(eyesKey,noseKey,earsKey,mouthKey,headKey));
    List<Entity> filteredCopy = new ArrayList<>(5);

    List<Entity> profileParts = templates.get(profileGroup).copyWithRootReplacement(newId);
    for (Entity part : profileParts)
    {
      String partName = EntityShared.getName(part);
      // Root parts are kept by prefix, and only the parts selected by the keys above are kept.
      if (partName.startsWith(CompositeTemplate.rootPrefix) || legalKeys.contains(partName))
      {
        filteredCopy.add(part);
      }
    }
    // This assumes the root comes first in the copy; an empty result would throw here.
    scaleProfile(gvp,filteredCopy.get(0));
    return filteredCopy;
  }

  /**
   * instantiates a copy of the goblin template, scaled according to the given goblin's vis props
   * @param root - the goblin piece entity
   * @return the copied template parts
   */
  public List<Entity> instantiateGoblin(Entity root)
  {
    GoblinVisibleProperties gvp = PieceGbdShared.getGoblinVis(root);
    int rootId = EntityShared.getId(root);
    List<Entity> copy = templates.get(goblinGroup).copyWithRootReplacement(rootId);
    // Eyes, nose and ears are scaled on the copied parts, but the body scale is set on the passed
    // piece entity.
    scaleEyes(gvp,copy);
    scaleNose(gvp,copy);
    scaleEars(gvp,copy);
    scaleBody(gvp,root);
    return copy;
  }

  /**
   * scales the root of a body according to the visual body size requested in properties
   * @param gvp - the visible properties of the goblin
   * @param root - the goblin piece entity
   */
  private static void scaleBody(GoblinVisibleProperties gvp, Entity root) {
    // Size 1 and any size outside 1 to 3 keep 0.6, so a small body is drawn at 60 percent.
    float bodyScale = 0.6f;
    switch(gvp.getSize())
    {
      case 1:
        // scale at 0.6, the default
        break;
      case 2: // medium
        bodyScale = 0.8f;
        break;
      case 3: //large
        bodyScale = 1.0f;
        break;
    }
    EntityVisual.setScale(root,new Span(bodyScale));
  }

  /**
   * scale eyes according to given props
   * @param gvp - the visible properties of the goblin
   * @param copy - the copied template parts
   */
  private static void scaleEyes(GoblinVisibleProperties gvp, List<Entity> copy) {
    // A missing part is only logged, leaving the rest of the goblin unscaled by this method.
    Entity eyes= findByName(eyesKey,copy);
    if (eyes==null)
    {
      logger.error("cant find eyes in template");
      return;
    }
    // Sizes outside 1 to 3 keep the small scale of 0.5.
    float eyesVisualScale = 0.5f;
    switch(gvp.getEyeSize())
    {
      case 1:
        // scale at 0.5, the default
        break;
      case 2: // medium
        eyesVisualScale = 0.75f;
        break;
      case 3: //large
        eyesVisualScale = 1.0f;
        break;
    }
    EntityVisual.setScale(eyes,new Span(eyesVisualScale));
  }

  private static void scaleEars(GoblinVisibleProperties gvp, List<Entity> copy) {
    Entity ears = findByName(earsKey,copy);
    if (ears==null)
    {
      logger.error("cant find ears in template");
      return;
    }
    float earsVisualScale = 0.5f;
    switch(gvp.getEarSize())
    {
      case 1:
        // scale at 0.5, the default
        break;
      case 2: // medium
        earsVisualScale = 0.75f;
        break;
      case 3: //large
        earsVisualScale = 1.0f;
        break;
    }
    EntityVisual.setScale(ears,new Span(earsVisualScale));
  }

  private static void scaleNose(GoblinVisibleProperties gvp, List<Entity> copy) {
    // As with eyes, a missing nose is logged and not thrown.
    Entity noses = findByName(noseKey,copy);
    if (noses==null)
    {
      logger.error("cant find noses in template");
      return;
    }
    float nosesVisualScale = 0.5f;
    switch(gvp.getNoseSize())
    {
      case 1:
        // scale at 0.5, the default
        break;
      case 2: // medium
        nosesVisualScale = 0.75f;
        break;
      case 3: //large
        nosesVisualScale = 1.0f;
        break;
    }
    EntityVisual.setScale(noses,new Span(nosesVisualScale));
  }

  public LocationAttached getAttachmentPoint(String name)
  {
    // The lookup reads the shared equipment template itself, not a copy, so the returned location
    // belongs to the template.
    List<Entity> parts = templates.get(equipmentGroup).getParts();
    Entity part = findByName(name,parts);
    if (part==null)
    {
      // Unlike the scale helpers, a missing part here is an error.
      throw new GainRuntimeException("failed to find part:"+name);
    }
    Span<? extends ILocation> vl = EntityVisual.getVisualLocation(part);
    if (!(vl.getStart() instanceof LocationAttached))
    {
      throw new RuntimeException("template error : location of non root part expected to be attached");
    }
    return (LocationAttached)vl.getStart();
  }

  /**
   * instantiates the player template with the given id
   * @param id - id to assign the player entity
   * @return the copied template parts
   */
  public List<Entity> instantiatePlayer(int id)
  {
    List<Entity> copy = templates.get(playerGroup).copyWithRootReplacement(id);
    return copy;
  }

  public List<Entity> instantiateShield(int id, GbdShieldPattern pattern)
  {
    List<Entity> copy = templates.get(symGroup).copyWithRootReplacement(id);
    return copy;
  }

  /**
   * The returned list has the equipment root removed, leaving only its parts.
   */
  public List<Entity> instantiateEquipment(int id)
  {
    List<Entity> copy = templates.get(equipmentGroup).copyWithRootReplacement(id);
    Iterator<Entity> rootFinder = copy.iterator();
    //filter out root
    while(rootFinder.hasNext())
    {
      Entity e = rootFinder.next();
      if (EntityShared.getName(e).startsWith(CompositeTemplate.rootPrefix))
      {
        // Only the first root-prefixed part is removed before returning.
        rootFinder.remove();
        return copy;
      }
    }
    throw new GainRuntimeException("cant find root in equipment");
  }

  public List<Entity> instantiateShop(int id)
  {
    List<Entity> copy = templates.get(shopGroup).copyWithRootReplacement(id);
    return copy;
  }


}
