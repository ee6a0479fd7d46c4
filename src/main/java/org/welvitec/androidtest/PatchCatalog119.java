/*
 * Maps a SHA-256 hex string to a version label through three separate lookups, one each for
 * archive, detail and data content. Each method returns null for a null or unrecognised digest, so
 * callers must check the result before using it. A label containing an en dash names a span of
 * versions that share one digest. The methods share no state and can be called in any order.
 */
package org.welvitec.androidtest;

final class PatchCatalog119 {
  /**
   * Matches only exact 64-character lowercase hex strings, because a String switch uses equals. An
   * uppercase or padded digest falls to default and yields null. Each digest here maps to its own
   * distinct label.
   */
  static String archiveVersion(String sha256) {
    // This guard is needed because a switch on a null String throws NullPointerException.
    if (sha256 == null) return null;
    switch (sha256) {
      case "cef0494e381c9698076c44b0d109f1e6ef7f3ff81cdca557fae22543b903b4de":
        return "1.11";
      case "84d66c4127d6ee378da010a4fe5f5618f3085afee94f8751298618c7889e6f3b":
        return "1.13d";
      case "c31890ae5402c92586b5081c8d87a63f658e76a1b9d77cc16e610924cff23934":
        return "1.02";
      case "2dac297735bb163f4e3adbec3743bd77045243acc94ad2b904765cba0076e6af":
        return "1.09";
      case "af18b1d397dffbfc795af94f953e9405bec15635b356510eeb620c1edf45184b":
        return "1.07";
      case "4d1de5a22b4c0932a9be414736c99283982b3fe2d89916c9b5d8cb11387900af":
        return "1.14";
      case "459702e12e1064e59062f340ce62a9c6d8aeb00100664df911f725d40a2ff5c2":
        return "1.09b";
      case "7cd5f830ee0d97d2039885b71ad6bf84b10faba0a53cb8c6b7d565591f4615dc":
        return "1.16.1";
      case "36ba554c244f403c00eca6804abbca610cc1d699400e25928d49ffbd63245ff3":
        return "1.15.1";
      case "1de32e3ae49b3fb12c4bc9ccd21ebf02064a949cc0de1e65d1c104346677d42f":
        return "1.15";
      case "d04c76e4574b41a84319c29a703bf31c2d4fba5e858d94dc2c8f5160ffe2473d":
        return "1.05";
      case "e065aaed7afd7e4515e4047e5f14a4ba55b4a8ce49414f80f07b0da713082208":
        return "1.13";
      case "a1f78e471fa9bcff85891e5170050f1576d1900d75de07c9d1c36f20cc0cb443":
        return "1.15.2";
      case "af4d87feca79cfb0e171c02c84050c9c254e7a875a96637fa080d947bdbd6aa6":
        return "1.13b";
      case "3e069c513d8328ef59f78f82765516e171afbf35b4612d5a848bbb3fd8326bfb":
        return "1.13c";
      case "228c0991936fca36851e27360a89c63ec0f0e0a42110939ed7fa2f40f594a8cd":
        return "1.10";
      case "44f2c46caaa752941b5068e52ffc0dcb077cdfeb4ce621287fef2fade7d8f0d6":
        return "1.13e";
      case "e1bf15ad0d2bc847c81225f9331b9f709061c68e9d209b9ee522b62c8b4e1e62":
        return "1.08\u20131.08b";
      case "9284b95ba6fca3da4fe7d8af86d1a2f9046cba752330e78e60ca4693a4f131a8":
        return "1.11b";
      case "76d8b57bb91e190111b7fb4d8351368a03d69bd52ccde151572d3c4dc1ff70e4":
        return "1.12b";
      case "9de5fe8fc89f7538b16e7a9c9327171d785d0d679ca077a866a758257b1ace13":
        return "1.13f";
      default:
        return null;
    }
  }

  /**
   * Unlike archiveVersion, most labels here are reached from two case labels that fall through to
   * one return, so the result cannot tell which digest of the pair matched. Only 1.02, 1.03 and
   * 1.04 come from a single digest.
   */
  static String detailVersion(String sha256) {
    if (sha256 == null) return null;
    switch (sha256) {
      case "db8293fc3c5490fc433562fc4d922e5d280ac5921cbf619a134eea892c73bf06":
        return "1.02";
      case "2935fad2cb7257f331ac5ca1ffa4308e800bac15534ef36ee674a25dc45a3083":
        return "1.04";
      case "b337d65cbb208eca848020cf246807b3ca323f0751f6a1fc91439ce5a943cbeb":
      // This is fall-through, so either this digest or the one above returns "1.15–1.16".
      case "7f11c3e2a07de7915b8a62ae812caf7c418a3fe4aa341fd856aa12323c160586":
        return "1.15\u20131.16";
      case "0a2adf9de37e58221641c37150fa2fd5398e4835f97c461dd956b467f8c720b8":
      case "9e20bad57b06bd8734052fbd6efcb6dd4ef75584219c25cfb2b7a0cafa12bf78":
        return "1.09";
      case "c648a6904ae65079b67b51564b116843625c91d9cf992235d9161dbb3a3bef89":
      case "4060646d8e91d73890a6547c7c102e62fe5a33aad449c49e35fd35b7233f1131":
        return "1.07";
      case "a943f963bbf1667537bc28337b7813e175805ceec0b1cb258c89d160606e3c61":
      case "e32b048296b8f1a0f749fe285e5877998c2d48741f8c91f4b919bf94df947d33":
        return "1.14";
      case "95e0ec268b3d8f03aa8d42524160c736f28bc98f1e78b0f012a54f13212fd813":
      case "3608f1fd2d4551eda1a7c9dbd06449eca08d274d98335098641377f923bb5dc7":
        return "1.09b\u20131.10";
      case "ff1e831d1ee14a2050f4dd8f97a8debceb001934ea8e18e844287288ab765d3a":
      case "fd324eb30c50e47fef8dcffe7e6ad7614cbfcf0e6fb67a3bdda3ea0bd45403c6":
        return "1.08\u20131.08b";
      case "aea3a75f482154a54424bd2b1fc680f48435b014149a837db79da9ff95ee78df":
      case "50a55993406b30c101215c7d54a54229c448268795743a4368bcc6ae2b0d89b7":
        return "1.11\u20131.11b";
      case "810707de1b7ec1d6bca6231b605a7334b952f9521f4f832875904e7e62152895":
      case "db905b0e3275a429d62bbd5760c2f9ff3b9e0a569489fae89fa36b9cc42878f4":
        return "1.05\u20131.06";
      case "e31f1fd7181029f7017caaa018be32555e7678f619216f5a02f0b9968ad76a5d":
      case "0205ef9e646da4540f609341981c5102c80f4ccc8bc4d52a877d053b61fc03f3":
        return "1.12\u20131.13f";
      case "89bf2937b01fd61c025af66c8f9a381b1d903d46c96608978b83d58bc519e382":
      case "ed0091fdceac5453281a84f36ea761fc9504a2ded4513fb2ca6b0cb0dfbf0ec3":
        return "1.16.1\u20131.17.0";
      case "ff5c4f4cc743943bf35632086e2e22088b9cb2810df4f2be46338cbad27d8d48":
        return "1.03";
      // An unknown digest gives null rather than an exception.
      default:
        return null;
    }
  }
  
  /**
   * This is the coarsest lookup, because its last two labels each cover a wide span of versions.
   */
  static String dataVersion(String sha256) {
    if (sha256 == null) return null;
    switch (sha256) {
      case "27943c12edc7c5fd1d2c4b6449f4c7cb15e46fc5bd05935494746eaed06662c4":
        return "1.02";
      case "a2fa6d7e9c426f409a22f1ed5d2db588abf590b353a4d38b5f79f1c8389c6587":
        return "1.03";
      case "1aa322a8a349951f514d08bce722bfa6d0ecd6a2fc35f935c913696ae1403554":
        return "1.04";
      case "9b66a786356272fbaf0a52459ddc80c9566205bd09adc45d98fe4703e4c5a143":
      case "67907dc73f709d66ecd31d395216e365309c21be994192762c56584b1b263f71":
        return "1.05\u20131.07";
      case "2710674cd6f7f2118a0f3faec35a8580b1dc6a27fe1672521f079a4920e592c8":
      // Either digest gives the same label, which covers 1.08 through 1.17.0 as one span.
      case "66101d1d50073d76c2a44310f0ca860002e920853b1308962b6342aefb43b0e1":
        return "1.08\u20131.17.0";
      default:
        return null;
    }
  }

  /**
   * The private constructor means the class is used only through its static lookups.
   */
  private PatchCatalog119() {}
}
