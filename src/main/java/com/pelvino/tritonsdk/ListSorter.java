/*
 * Sorts three kinds of lists in place with Collections.sort, each with its own comparator: file
 * records by time (ascending, or newest first when inversed), IM entries by time ascending, and
 * contacts by display name ignoring case.
 */
package com.pelvino.tritonsdk;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSorter {
  protected static void sortFileRecords(List<DB_Common.ImRecord> itemsList,
      final boolean inversedOrdering) {
    Collections.sort(itemsList, new TimestampComparator(inversedOrdering));
  }

  protected static void sortContacts(List<MOCA_CONTACT> mocaContacts) {
    Collections.sort(mocaContacts, new ContactNameComparator());
  }

  protected static void sortIms(List<MOCA_IM> mocaIms) {
    Collections.sort(mocaIms, new ImTimeComparator());
  }

  private static class ImTimeComparator implements Comparator<MOCA_IM> {
    @Override
    public int compare(MOCA_IM first, MOCA_IM second) {
      return Long.compare(first.time, second.time);
    }
  }

  private static class TimestampComparator implements Comparator<DB_Common.ImRecord> {
    public final boolean inversedOrdering;

    public TimestampComparator(boolean inversedOrdering) {
      this.inversedOrdering = inversedOrdering;
    }

    @Override
    public int compare(DB_Common.ImRecord first, DB_Common.ImRecord second) {
      long timestamp = first.time;
      long timestamp1 = second.time;
      // Equal times return 0, so the stable sort keeps their input order in either direction.
      if (timestamp == timestamp1) {
        return 0;
      }
      // Newest first when inversed.
      if (inversedOrdering) {
        return timestamp < timestamp1 ? 1 : -1;
      }
      return timestamp < timestamp1 ? -1 : 1;
    }
  }

  private static class ContactNameComparator implements Comparator<MOCA_CONTACT> {
    @Override
    public int compare(MOCA_CONTACT contact, MOCA_CONTACT contact1) {
      // Case is ignored, so "alice" and "Alice" compare equal and keep their input order; a null
      // display name on either side throws.
      return contact.displayName.compareToIgnoreCase(contact1.displayName);
    }
  }
}
