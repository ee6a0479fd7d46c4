package org.welvitec.androidtest;

/** Chat target: All (-2), Allies (-1), or a concrete player slot. */
final class EudChat105 {
  private int selected = -2;

  /**
   * Cycles All, then Allies, then each slot set in slotMask in ascending order, then back to All.
   */
  void cycle(int slotMask) {
    if (selected == -2) { selected = -1; return; }
    for (int slot = selected + 1; slot < 8; slot++) {
      if ((slotMask & (1 << slot)) != 0) { selected = slot; return; }
    }
    selected = -2;
  }

  void validate(int slotMask) {
    if (selected >= 0 && (slotMask & (1 << selected)) == 0) selected = -2;
  }

  int mode() { return selected == -2 ? 2 : selected == -1 ? 3 : 4; }

  /** Resolve the sender and selected target to a bit-0-first player bitfield. */
  int mask(int senderIdentity) {
    if (selected < 0) return 0xff;
    // The sender's slot sits in bits 8-15; a value of 8 or more adds no bit. Example: identity
    // 0x0300 with slot 5 selected gives 0x28.
    int localBit = senderIdentity >>> 8 & 0xff;
    return (1 << selected) | (localBit < 8 ? 1 << localBit : 0);
  }

  String label() {
    return selected == -2 ? "All" : selected == -1 ? "Allies" : "Player " + (selected + 1);
  }
}
