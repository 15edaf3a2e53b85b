package android.content.pm;

parcelable Signature;
