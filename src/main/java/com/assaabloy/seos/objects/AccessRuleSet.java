/*
 * Models a GET or PUT access-rule set, which gives each data-object tag a list of permission
 * qualifiers. Rules are kept in a map keyed by tag, so setting a tag a second time replaces its
 * list. seosData serialises the lists sorted by tag value. The nested parser reads the same format
 * back, turning each content byte into a Permission or, failing that, a KeyPermission.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.SeosException;
import com.assaabloy.util.bytes.TlvWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccessRuleSet extends AmrEntry {
    private final AccessType type;
    /**
     * Keyed by tagKey(); there is at most one AccessList per key, and the last put wins.
     */
    private final Map<Integer, AccessList> rulesByTag = new HashMap<>();

    public AccessRuleSet(AccessType type) {
        this(type, Collections.<AccessList>emptyList());
    }

    AccessRuleSet(AccessType type, List<AccessList> rules) {
        // Passes empty data to the base class; seosData is overridden to build the content from
        // rulesByTag instead.
        super(type.seosTag(), new byte[0], false, Priority.ACCESS_LIST_PRIORITY);
        this.type = type;

        for (AccessList rule : rules) {
            // If two rules share a tag, only the later one is kept.
            this.rulesByTag.put(rule.getSeosTag().tagKey(), rule);
        }
    }

    public List<DataReferenceQualifier> getPermissionsForTag(SeosTag tag) {
        // An unknown tag yields a new empty list, never null, and changes to that list are not
        // stored.
        return rulesByTag.containsKey(tag.tagKey()) ? rulesByTag.get(tag.tagKey()).getPermissions() : new ArrayList<DataReferenceQualifier>();
    }

    public AccessType getType() {
        return type;
    }

    @Override
    public byte[] seosData() {
        TlvWriter writer = new TlvWriter();

        List<AccessList> data = new ArrayList<>(rulesByTag.values());
        // Sorting by tag makes the output independent of HashMap iteration order, so the same
        // rules always encode to the same bytes.
        Collections.sort(data, new Comparator<AccessList>() {
            @Override
            public int compare(AccessList o1, AccessList o2) {
                return Integer.valueOf(o1.getSeosTag().tag()).compareTo(o2.getSeosTag().tag());
            }
        });

        for (AccessList entry : data) {
            writer.write(entry.encode());
        }

        return writer.toByteArray();
    }

    public void setPermissionsForTag(SeosTag tag, List<DataReferenceQualifier> permissions) {
        // Replaces any list previously stored for this tag.
        this.rulesByTag.put(tag.tagKey(), new AccessList(tag, permissions));
    }

    /**
     * Each type's tag also serves as the tag of the whole entry, passed to the superclass
     * constructor.
     */
    public enum AccessType {
        GET(new SeosTag(0xFF6E)),
        PUT(new SeosTag(0xFF6F));

        private SeosTag tag;

        AccessType(SeosTag tag) {
            this.tag = tag;
        }

        public SeosTag seosTag() {
            return tag;
        }
    }

    static class AccessRuleSetParser implements TlvParser<AccessRuleSet> {
        @Override
        public boolean canParse(SeosTag seosTag, byte[] seosData) {
            // Accepts only the two access-type tags; the data is not inspected here.
            return seosTag.equals(AccessType.GET.seosTag()) || seosTag.equals(AccessType.PUT.seosTag());
        }

        @Override
        public AccessRuleSet parse(SeosTag seosTag, byte[] seosData) {
            SeosObjectReader reader = new SeosObjectReader(seosData);

            List<AccessList> accessLists = new ArrayList<>();
            try {
                // Reads raw objects until the reader returns null at the end of the input; a read
                // failure becomes a SeosException.
                while (true) {
                    SeosObject object = reader.readRawObject();
                    if (object == null) {
                        break;
                    }

                    // Each content byte is one qualifier, e.g. three content bytes give three
                    // permissions in their original order.
                    accessLists.add(new AccessList(object.seosTag(), permissionsFor(object.seosData())));
                }
            } catch (IOException e) {
                throw new SeosException("Failed to parse access rules", e);
            }

            return new AccessRuleSet(accessTypeFor(seosTag), accessLists);
        }

        private List<DataReferenceQualifier> permissionsFor(byte[] content) {
            List<DataReferenceQualifier> permissions = new ArrayList<>();
            for (int i = 0; i < content.length; i++) {
                permissions.add(permissionFor(content[i]));
            }

            return permissions;
        }

        private DataReferenceQualifier permissionFor(byte qualifier) {
            try {
                // An unknown byte surfaces as EnumConstantNotPresentException, which routes it to
                // KeyPermission instead.
                return Permission.fromQualifier(qualifier);
            } catch (EnumConstantNotPresentException e) {
                // Not a general Permission, try a key permission
                return KeyPermission.fromByte(qualifier);
            }
        }

        private AccessType accessTypeFor(SeosTag tag) {
            // Any tag other than GET's maps to PUT; canParse has already limited it to these two.
            return tag.equals(AccessType.GET.seosTag()) ? AccessType.GET : AccessType.PUT;
        }
    }
}
