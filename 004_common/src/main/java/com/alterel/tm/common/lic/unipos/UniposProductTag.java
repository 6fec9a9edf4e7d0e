/*
 * Describes the product container of a license as nested tagged structures for the Jump
 * marshaller. The container holds a product id tag and a features container, which in turn holds
 * one FeatureTag per licensed feature. Each FeatureTag has its own id, expiry date and counter
 * children. UniposLicenseFile reaches these through productTags and featuresContainer, and
 * FeatureTag's getters read the leaf values.
 */
package com.alterel.tm.common.lic.unipos;

import java.util.ArrayList;
import java.util.List;

import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;

@JumpStructure(fields = {"productTags"})
@JumpTag(UniposLicenseFile.TAG_PRODUCT_CONTAINER)
@JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
public class UniposProductTag {

  public static final int TAG_PRODUCT_ID = 0x21;
  public static final int TAG_PRODUCT_FEATURES = 0x8022;
  public static final int TAG_FEATURE = 0x8023;
  public static final int TAG_FEATURE_ID = 0x24;
  public static final int TAG_FEATURE_EXPIRE_DATE = 0x25;
  public static final int TAG_FEATURE_COUNTER = 0x26;

  // Feature ids that UniposLicenseFile compares with FeatureTag.getId() when it maps
  // LicenseBaseInfo features.
  public static final int TMS_BASE_FEATURE_ID = 1;
  public static final int TMS_TSE_FEATURE_ID = 2;
  public static final int TMS_MONITORING_FEATURE_ID = 3;

  // Unrecognised children fall back to UniposLicenseFile.UnknownTag, so this list can hold types
  // other than the two listed.
  @JumpTaggedCollection(classes = {
          ProductIdTag.class,
          ProductFeaturesTag.class
  }, clazz = ArrayList.class, tagSize = 2, defaultClass = UniposLicenseFile.UnknownTag.class)
  public ArrayList<Object> productTags;


  @JumpStructure(fields = {"productId"})
  @JumpTag(UniposProductTag.TAG_PRODUCT_ID)
  @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
  public static class ProductIdTag {
    @JumpComplex
    public UniposDataField productId;
  }


  @JumpStructure(fields = {"featuresContainer"})
  @JumpTag(UniposProductTag.TAG_PRODUCT_FEATURES)
  @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
  public static class ProductFeaturesTag {
    // UniposLicenseFile.getFeatures casts every element here to FeatureTag, so the list is
    // expected to hold only feature tags.
    @JumpTaggedCollection(classes = {
            FeatureTag.class
    }, clazz = ArrayList.class, tagSize = 2, defaultClass = UniposLicenseFile.UnknownTag.class)
    public ArrayList<Object> featuresContainer;

    @JumpStructure(fields = {"featureTags"})
    @JumpTag(UniposProductTag.TAG_FEATURE)
    @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
    public static class FeatureTag {
      // The three children may arrive in any order, since lookups go by class; duplicates resolve
      // to the first one.
      @JumpTaggedCollection(classes = {
              FeatureIdTag.class,
              FeatureExpireDateTag.class,
              FeatureCounterTag.class
      }, clazz = ArrayList.class, tagSize = 2, defaultClass = UniposLicenseFile.UnknownTag.class)
      public ArrayList<Object> featureTags;

      @JumpStructure(fields = {"featureId"})
      @JumpTag(UniposProductTag.TAG_FEATURE_ID)
      @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
      public static class FeatureIdTag {
        @JumpComplex
        public UniposDataField featureId;
      }

      @JumpStructure(fields = {"counter"})
      @JumpTag(UniposProductTag.TAG_FEATURE_COUNTER)
      @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
      public static class FeatureCounterTag {
        @JumpComplex
        public UniposDataField counter;
      }

      @JumpStructure(fields = {"expireDate"})
      @JumpTag(UniposProductTag.TAG_FEATURE_EXPIRE_DATE)
      @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
      public static class FeatureExpireDateTag {
        @JumpComplex
        public UniposDataField expireDate;
      }

      // Same first-match lookup as UniposLicenseFile.getTag; returns null when no element has the
      // class.
      public static <T> T getTag(List<Object> tags, Class<T> clazz) {
        for (Object o : tags) if (clazz.isAssignableFrom(o.getClass())) return (T) o;
        return null;
      }

      // Requires an id tag: a feature without one throws NullPointerException here.
      public Integer getId() {
        FeatureIdTag idTag = getTag(this.featureTags, FeatureIdTag.class);
        return idTag.featureId.getShortTypeValue();
      }

      // The counter tag is optional; -1 stands for a missing tag, which callers format as ffffffff
      // or pass on as a flag value.
      public Integer getMaxCounter() {
        FeatureCounterTag maxCounterTag = getTag(this.featureTags, FeatureCounterTag.class);
        return maxCounterTag!=null?maxCounterTag.counter.getShortTypeValue():-1;
      }

      // Returns raw bytes, not a date; callers render them as hex and parse the text as yyyyMMdd.
      // Requires the expire date tag.
      public byte[] getExpDate() {
        FeatureExpireDateTag expireDateTag = getTag(this.featureTags, FeatureExpireDateTag.class);
        return expireDateTag.expireDate.getBinaryTypeRawValue();
      }
    }
  }


}
