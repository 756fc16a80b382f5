/*
 * Immutable row of a label, a value and a mono flag, with value-based equals, hashCode and
 * toString. The label may be null, while a null value fails at construction with an exception
 * naming it.
 */
package app.settings.update;

public final /* data */ class InfoRow {

    public final boolean mono;

    public final String label;

    public final String value;

    public InfoRow(String label, String value, boolean mono) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        this.label = label;
        this.value = value;
        this.mono = mono;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InfoRow)) {
            return false;
        }
        InfoRow infoRow = (InfoRow) obj;
        // Labels are compared null-safely, so two rows with null labels and equal values and flags
        // are equal.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.label, infoRow.label) && kotlin.jvm.internal.Intrinsics.areEqual(this.value, infoRow.value) && this.mono == infoRow.mono;
    }

    @Override
    public final int hashCode() {
        // Computes (labelHash * 31 + valueHash) * 31 + Boolean.hashCode(mono), with a null label
        // counting as 0. For a null label, a value hash of 7 and mono true, this gives 7 * 31 +
        // 1231 = 1448.
        return Boolean.hashCode(this.mono) + ((this.value.hashCode() + ((this.label == null ? 0 : this.label.hashCode()) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String label = this.label;
        String value = this.value;
        boolean mono = this.mono;
        StringBuilder sb = new StringBuilder();
        // The text is prefixed with Row, not InfoRow.
        sb.append("Row(label=");
        sb.append(label);
        sb.append(", value=");
        sb.append(value);
        sb.append(", mono=");
        sb.append(mono);
        sb.append(")");
        return sb.toString();
    }
}
