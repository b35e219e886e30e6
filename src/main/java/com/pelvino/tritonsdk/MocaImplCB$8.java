package com.pelvino.tritonsdk;

/* Holder for the enum switch tables used by MocaImplCB; the compiler generates its contents. */
class MocaImplCB$8 {
}
