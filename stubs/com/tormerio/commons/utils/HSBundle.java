// Stand-in for the maker's framework (not served by any registry): the values that go with a
// notification; the library reads none.
package com.tormerio.commons.utils;

public class HSBundle {
}
