/*
 * Reads a tagged binary license and answers questions about it. parse checks the leading container
 * tag, unmarshals through the UniposTermLicenseFile wrapper and returns the UniposLicenseFile
 * inside it. That object's licenseFileTags list holds the client, product, CPLC, signature and
 * other child tags. The getters walk this tree with getTag, going down from the client or product
 * container to an inner tag and reading its UniposDataField. The getDataFor methods rebuild byte
 * strings from those values as hex text. The feature methods map a LicenseBaseInfo.LicenseFeature
 * to a numeric feature id, find that feature and read its expiry bytes as a yyyyMMdd date.
 */
package com.alterel.tm.common.lic.unipos;

import com.alterel.tm.common.lic.LicenseBaseInfo;
import com.alterel.tm.common.lic.LicensePermissions;
import com.alterel.tm.common.utils.HexUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

@JumpRoot(id = 0)
@JumpStructure(fields = {"licenseFileTags"})
@JumpTag(UniposLicenseFile.TAG_LICENSE_CONTAINER)
@JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
public class UniposLicenseFile {

  // Tag numbers are matched against the two-byte tags of the collections (tagSize = 2); 0x8001 is
  // also the byte pair that parse expects at the start of the body.
  public static final int TAG_LICENSE_CONTAINER = 0x8001;
  public static final int TAG_CLIENT_CONTAINER = 0x8010;
  public static final int TAG_PRODUCT_CONTAINER = 0x8020;
  public static final int TAG_BRANCH_ID = 0x51;    // идентификатор отдела
  public static final int TAG_BRANCH_LEVEL = 0x52; // уровень владельца лицензии
  public static final int TAG_CPLC = 0x30;         // идентификатор КРИПТОПРОЦЕССОРА
  public static final int TAG_SIGNATURE = 0x40;  // электронная подпись лицензии всего лицензионного файла
  public static final int TAG_DATETIME_MARK = 0x06;

  public static final int TAG_DATA_TYPE_UNKNOWN = 0;
  public static final int TAG_DATA_TYPE_BINARY = 1;
  public static final int TAG_DATA_TYPE_STRING = 2;
  public static final int TAG_DATA_TYPE_BYTE = 3;
  public static final int TAG_DATA_TYPE_SHORT = 4;
  public static final int TAG_DATA_TYPE_INT = 5;
  public static final int TAG_DATA_TYPE_LONG = 6;

  // Children of the license container in file order; a tag that matches none of the listed classes
  // is kept as an UnknownTag, which lookups by class pass over.
  @JumpTaggedCollection(classes = {
          UniposClientTag.class,
          BranchIdTag.class,
          BranchLevelTag.class,
          CPLCTag.class,
          SignatureTag.class,
          DatetimeMarkTag.class,
          UniposProductTag.class
  }, clazz = ArrayList.class, tagSize = 2, defaultClass = UnknownTag.class)
  public ArrayList<Object> licenseFileTags;

  // Returns null when the client container or its id tag is absent; otherwise returns the id field
  // read as a short value.
  public Integer getClientId() {
    UniposClientTag uct = getTag(this.licenseFileTags, UniposClientTag.class);
    if (uct == null)
      return null;
    UniposClientTag.ClientIdTag cit =
            getTag(uct.clientTags, UniposClientTag.ClientIdTag.class);

    if (cit == null)
      return null;
    return cit.clientId.getShortTypeValue();
  }

  // Uses the same two-level lookup as getClientId and returns the raw modulus bytes, or null if
  // either tag is missing; the exponent and key signature getters below follow the same pattern.
  public byte[] getPublicKeyModulus() {
    UniposClientTag uct = getTag(this.licenseFileTags, UniposClientTag.class);
    if (uct == null)
      return null;
    UniposClientTag.KeyModulusTag kmt =
            getTag(uct.clientTags, UniposClientTag.KeyModulusTag.class);
    if (kmt == null)
      return null;
    return kmt.keyModulus.getBinaryTypeRawValue();
  }

  public byte[] getPublicKeyExponent() {
    UniposClientTag uct = getTag(this.licenseFileTags, UniposClientTag.class);
    if (uct == null)
      return null;
    UniposClientTag.KeyExponentTag ket =
            getTag(uct.clientTags, UniposClientTag.KeyExponentTag.class);
    if (ket == null)
      return null;
    return ket.keyExponent.getBinaryTypeRawValue();
  }

  public byte[] getPublicKeySignature() {
    UniposClientTag uct = getTag(this.licenseFileTags, UniposClientTag.class);
    if (uct == null)
      return null;
    UniposClientTag.KeySignatureTag kst =
            getTag(uct.clientTags, UniposClientTag.KeySignatureTag.class);
    if (kst == null)
      return null;
    return kst.keySignature.getBinaryTypeRawValue();
  }

  // Looks in the product container rather than the client one, and returns null when either the
  // container or the product id tag is missing.
  public Integer getProductId() {
    UniposProductTag pt = getTag(this.licenseFileTags, UniposProductTag.class);
    if (pt == null)
      return null;
    UniposProductTag.ProductIdTag pit = getTag(pt.productTags, UniposProductTag.ProductIdTag.class);
    if (pit == null)
      return null;
    return pit.productId.getShortTypeValue();
  }

  // Never returns null: an empty list stands for a missing product container or features
  // container. The cast requires every element of featuresContainer to be a FeatureTag.
  public List<UniposProductTag.ProductFeaturesTag.FeatureTag> getFeatures() {
    List<UniposProductTag.ProductFeaturesTag.FeatureTag> features = new ArrayList<>();
    UniposProductTag pt = getTag(this.licenseFileTags, UniposProductTag.class);
    if (pt == null)
      return features;

    UniposProductTag.ProductFeaturesTag pft = getTag(pt.productTags, UniposProductTag.ProductFeaturesTag.class);
    if (pft == null)
      return features;

    for (Object fto : pft.featuresContainer) {
      UniposProductTag.ProductFeaturesTag.FeatureTag ft = (UniposProductTag.ProductFeaturesTag.FeatureTag) fto;
      features.add(ft);
    }
    return features;
  }

  // Requires a signature tag in the file, because getTag returns null otherwise and the next line
  // dereferences the result.
  public byte[] getLicenseSignature() {
    SignatureTag signatureTag = getTag(this.licenseFileTags, SignatureTag.class);
    return signatureTag.signature.getBinaryTypeRawValue();
  }

  // Requires a CPLC tag, as getLicenseSignature requires the signature tag.
  public String getCPLC() {
    CPLCTag cplcTag = getTag(this.licenseFileTags, CPLCTag.class);
    return cplcTag.cplc.getStringTypeValue();
  }

  // Returns the first element whose runtime class is clazz or a subclass of it, so later
  // duplicates are ignored, and returns null when nothing matches. tags and its elements must be
  // non-null, since the loop and o.getClass() dereference them.
  public static <T> T getTag(List<Object> tags, Class<T> clazz) {
    for (Object o : tags) if (clazz.isAssignableFrom(o.getClass())) return (T) o;
    return null;
  }

  // Unlike getTag, a null list yields null instead of an exception; otherwise every match is
  // collected in list order, possibly none.
  public static <T> List<T> getTags(List<Object> tags, Class<T> clazz) {
    if (tags == null)
      return null;
    List<T> res = new ArrayList<>();
    for (Object o : tags) if (clazz.isAssignableFrom(o.getClass())) res.add((T) o);
    return res;
  }



  // Returns null, not an exception, when the body is shorter than two bytes or does not start with
  // those bytes; only failures while unmarshalling surface as IllegalArgumentException.
  public static UniposLicenseFile parse(byte[] body) throws IllegalArgumentException {
    try {

      // the body must start with the license container tag 0x8001
      if (!((body.length > 1) && (body[0] == (byte) 0x80) && (body[1] == (byte) 0x01)))
        return null;

      // The marshaller targets the wrapper class, which reads the leading two-byte tag itself
      // before the nested license structure, so the whole body, header included, is passed in.
      Marshaller m = Marshaller.createSingleClassMarshaller(UniposTermLicenseFile.class);
      UniposTermLicenseFile uniposLicense =
              (UniposTermLicenseFile) m.unmarshal(new FifoBuffer(body));



      return uniposLicense.licenseFile;

    } catch (JumpException e) {
      throw new IllegalArgumentException("Error parsing license file", e);
    }
  }

  // Builds hex text and converts it with HexUtils.fromHex. The client id and each length take four
  // hex digits via %04x, and each is followed by the key bytes. For example, id 5 and a 128-byte
  // modulus start the text with 0005, then 0080, then 256 hex digits of modulus. The modulus and
  // exponent must exist, since .length is read on the getter results.
  public byte[] getDataForClientCheck() {
    StringBuilder result = new StringBuilder();
    result.append(String.format("%04x", getClientId()));
    result.append(String.format("%04x", getPublicKeyModulus().length));
    result.append(String.format("%s", HexUtils.toHex(getPublicKeyModulus())));
    result.append(String.format("%04x", getPublicKeyExponent().length));
    result.append(String.format("%s", HexUtils.toHex(getPublicKeyExponent())));
    return HexUtils.fromHex(result.toString());
  }

  // Lays out the product data the same way: the product id, then for each feature its id, max
  // counter and expiry bytes, then the CPLC string's bytes in the platform default charset. A
  // feature without a counter tag gives -1, which %04x renders as ffffffff, eight digits instead
  // of four.
  public byte[] getDataForFeaturesCheck() {
    StringBuilder result = new StringBuilder();
    result.append(String.format("%04x", getProductId()));
    for (UniposProductTag.ProductFeaturesTag.FeatureTag feature : getFeatures()) {
      result.append(String.format("%04x", feature.getId()));
      result.append(String.format("%04x", feature.getMaxCounter()));
      result.append(String.format("%s", HexUtils.toHex(feature.getExpDate())));
    }

    result.append(String.format("%s", HexUtils.toHex(getCPLC().getBytes())));

    return HexUtils.fromHex(result.toString());
  }

  // Maps the feature to id 1, 2 or 3 from UniposProductTag; any other enum value returns null.
  public Date getFeatureLicenseDateEnd(LicenseBaseInfo.LicenseFeature feature) {
    int featureId;
    Date result = null;
    switch (feature) {
      case TMS_BASE:
        featureId = UniposProductTag.TMS_BASE_FEATURE_ID;
        break;
      case TMS_SE:
        featureId = UniposProductTag.TMS_TSE_FEATURE_ID;
        break;
      case TMS_MONITORING:
        featureId = UniposProductTag.TMS_MONITORING_FEATURE_ID;
        break;
      default:
        return null;
    }

    // Only the first feature with that id counts. The loop breaks after it whether or not its date
    // parses, and a ParseException leaves result null.
    for (UniposProductTag.ProductFeaturesTag.FeatureTag f : getFeatures()) {
      if (f.getId() != featureId)
        continue;

      // The expiry bytes are rendered as hex text and read as yyyyMMdd, so they must render as
      // digits in that order.
      String dateString = HexUtils.toHex(f.getExpDate());
      try {
        result = new SimpleDateFormat("yyyyMMdd").parse(dateString);
      } catch (ParseException e) {
      }
      break;
    }

    return result;
  }


  // Starts from a permission object built with Permissions(true) for the feature. It then
  // overwrites the time and flags from the first matching feature whose expiry parses. If no
  // feature matches or parses, that default object is returned as is. The unchecked cast means T
  // must be the class chosen for the feature, or the caller gets ClassCastException on assignment.
  public <T extends LicensePermissions.LicensePermission> T getFeaturePermissions(LicenseBaseInfo.LicenseFeature feature) {
    int featureId;
    LicensePermissions.LicensePermission permission = null;
    switch (feature) {
      case TMS_BASE:
        featureId = UniposProductTag.TMS_BASE_FEATURE_ID;
        permission = new LicensePermissions.TMSPermissions();
        ((LicensePermissions.TMSPermissions) permission).permissions = new LicensePermissions.TMSPermissions.Permissions(true);
        break;
      case TMS_SE:
        featureId = UniposProductTag.TMS_TSE_FEATURE_ID;
        permission = new LicensePermissions.TMSSEPermissions();
        ((LicensePermissions.TMSSEPermissions) permission).permissions = new LicensePermissions.TMSSEPermissions.Permissions(true);
        break;
      case TMS_MONITORING:
        featureId = UniposProductTag.TMS_MONITORING_FEATURE_ID;
        permission = new LicensePermissions.TMSMonitoringPermissions();
        ((LicensePermissions.TMSMonitoringPermissions) permission).permissions = new LicensePermissions.TMSMonitoringPermissions.Permissions(true);
        break;
      default:
        return null;
    }


    for (UniposProductTag.ProductFeaturesTag.FeatureTag f1 : getFeatures()) {
      if (featureId != f1.getId())
        continue;

      String dateString = HexUtils.toHex(f1.getExpDate());
      try {
        Date d = new SimpleDateFormat("yyyyMMdd").parse(dateString);
        permission.setTime(d);
        // The counter is narrowed to short and 30000 is mapped to -1; a missing counter tag
        // already gives -1 from getMaxCounter.
        permission.flags = f1.getMaxCounter().shortValue();
        if (permission.flags == 30000)
          permission.flags = -1;

      } catch (ParseException e) {
        // Unlike getFeatureLicenseDateEnd, an unparsable date moves on to a later feature with the
        // same id instead of stopping.
        continue;
      }
      break;
    }

    return (T) permission;
  }


  // Fallback for any tag not listed in a collection; it keeps the payload as raw bytes behind a
  // four-byte big-endian length.
  @JumpStructure(fields = {"data"})
  public static class UnknownTag {
    @JumpBinary(dataLength = DataLength.FOUR_BYTES_BIG_ENDIAN_LENGTH)
    public byte[] data;
  }

  // Each of the single-field tags from here down wraps one UniposDataField under its tag number,
  // with a four-byte big-endian length limit.
  @JumpStructure(fields = {"branchId"})
  @JumpTag(UniposLicenseFile.TAG_BRANCH_ID)
  @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
  public static class BranchIdTag {
    @JumpComplex
    public UniposDataField branchId;
  }

  @JumpStructure(fields = {"branchLevel"})
  @JumpTag(UniposLicenseFile.TAG_BRANCH_LEVEL)
  @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
  public static class BranchLevelTag {
    @JumpComplex
    public UniposDataField branchLevel;
  }

  @JumpStructure(fields = {"cplc"})
  @JumpTag(UniposLicenseFile.TAG_CPLC)
  @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
  public static class CPLCTag {
    @JumpComplex
    public UniposDataField cplc;
  }

  @JumpStructure(fields = {"signature"})
  @JumpTag(UniposLicenseFile.TAG_SIGNATURE)
  @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
  public static class SignatureTag {
    @JumpComplex
    public UniposDataField signature;
  }


  @JumpStructure(fields = {"datetimeMark"})
  @JumpTag(UniposLicenseFile.TAG_DATETIME_MARK)
  @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
  public static class DatetimeMarkTag {
    @JumpComplex
    public UniposDataField datetimeMark;
  }


}
