package app.ui;

/**
 * Enum class representing various CPU architectures and their associated suffixes.
 *
 * @property x86 Represents the x86 architecture.
 * @property ARM Represents the ARM architecture.
 * @property RISCV Represents the RISC-V architecture.
 * @property LOONGARCH Represents the LOONGARCH architecture.
 */
public enum CpuArch {
    x86,
    ARM,
    RISCV,
    LOONGARCH;

    public enum Bitness {
        _32,
        _64,
        _128;

        /**
         * _32 gives an empty string; the others drop the underscore, so _64 gives "64".
         */
        public String getDigits() {
            return (this == _32) ? "" : name().substring(1);
        }
    }

    /**
     * x86 gives an empty suffix; the others are lowercased, e.g. "riscv".
     */
    public String getSuffix() {
        return (this == x86) ? "" : name().toLowerCase();
    }
}
