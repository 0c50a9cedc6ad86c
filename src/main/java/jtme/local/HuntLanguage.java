/*
 * Turns a language tag into one of seven supported codes and looks up interface text for it. The
 * text table is read by two indexes: the row is the position of the code in CODES and the column
 * is the position of the key in KEYS. normalize reduces a tag to its primary subtag and falls back
 * to English. text runs that same normalization before the lookup, so callers may pass raw locale
 * strings. Adding a language or a key means extending CODES or KEYS and each TEXT row in the same
 * order.
 */
package jtme.local;

import java.util.Locale;

/** Localized text for the overlay's seven languages. */
public final class HuntLanguage {
  /**
   * Row order for TEXT: the code at position i selects TEXT[i], so English, at position 0, is row
   * 0.
   */
  private static final String[] CODES = {"en", "pt", "es", "id", "ms", "pl", "th"};
  /**
   * Column order for every TEXT row; a key's position here is the index read in each row, so
   * entries can only be inserted at the same place in all rows.
   */
  private static final String[] KEYS = {
    "title", "time", "xp", "xpm", "xph", "gold", "gpm", "gph",
    "remaining", "eta", "kills", "session", "experience", "loot",
    "pause", "resume", "reset", "copy", "top", "waiting", "select",
    "paused", "level", "waitingdata",
    "note", "restore"
  };
  /**
   * Every row must hold one string per key in KEYS order; a shorter row throws
   * ArrayIndexOutOfBoundsException for the later keys.
   */
  private static final String[][] TEXT = {
    {"Hunt Analyzer", "Hunt time", "XP gained", "XP / min", "XP / hour", "Gold gained", "Gold / min", "Gold / hour",
      "XP to next level", "Next level in", "Monsters killed", "Session", "Experience",
      "Monster gold", "Pause", "Resume", "Reset", "Copy", "Always visible",
      "Waiting for character", "Select character", "Paused", "Level", "Waiting for data",
      "Gold: balance income", "Restore Hunt Analyzer"},
    {"Hunt Analyzer", "Tempo de hunt", "XP acumulada", "XP / min", "XP / hora", "Gold acumulado", "Gold / min", "Gold / hora",
      "XP para próximo nível", "Próximo nível em", "Monstros abatidos", "Sessão", "Experiência",
      "Gold dos monstros", "Pausar", "Continuar", "Reiniciar", "Copiar", "Sempre visível",
      "Aguardando personagem", "Selecione o personagem", "Pausada", "Nível", "Aguardando dados",
      "Gold: entradas no saldo", "Restaurar Hunt Analyzer"},
    {"Analizador de caza", "Tiempo de caza", "XP ganada", "XP / min", "XP / hora", "Oro ganado", "Oro / min", "Oro / hora",
      "XP al siguiente nivel", "Siguiente nivel en", "Monstruos abatidos", "Sesión",
      "Experiencia", "Oro de monstruos", "Pausar", "Continuar", "Reiniciar", "Copiar",
      "Siempre visible", "Esperando personaje", "Selecciona personaje", "En pausa", "Nivel", "Esperando datos",
      "Oro: ingresos al saldo", "Restaurar analizador"},
    {"Analisis Hunt", "Waktu hunt", "XP diperoleh", "XP / menit", "XP / jam", "Gold diperoleh", "Gold / menit", "Gold / jam",
      "XP ke level berikut", "Level berikut dalam", "Monster dikalahkan", "Sesi", "Pengalaman",
      "Gold monster", "Jeda", "Lanjutkan", "Mulai ulang", "Salin", "Selalu terlihat",
      "Menunggu karakter", "Pilih karakter", "Dijeda", "Level", "Menunggu data",
      "Gold: pemasukan saldo", "Pulihkan analisis hunt"},
    {"Analisis Hunt", "Masa hunt", "XP diperoleh", "XP / minit", "XP / jam", "Gold diperoleh", "Gold / minit", "Gold / jam",
      "XP ke tahap seterusnya", "Tahap seterusnya dalam", "Monster dikalahkan", "Sesi", "Pengalaman",
      "Gold monster", "Jeda", "Sambung", "Mula semula", "Salin", "Sentiasa kelihatan",
      "Menunggu watak", "Pilih watak", "Dijeda", "Tahap", "Menunggu data",
      "Gold: pendapatan baki", "Pulihkan analisis hunt"},
    {"Analizator polowania", "Czas polowania", "Zdobyte XP", "XP / min", "XP / godz.", "Zdobyte złoto", "Złoto / min", "Złoto / godz.",
      "XP do poziomu", "Następny poziom za", "Pokonane potwory", "Sesja", "Doświadczenie",
      "Złoto z potworów", "Pauza", "Wznów", "Od nowa", "Kopiuj", "Zawsze widoczny",
      "Oczekiwanie na postać", "Wybierz postać", "Wstrzymano", "Poziom", "Oczekiwanie na dane",
      "Złoto: wpływy na saldo", "Przywróć analizator"},
    {"สถิติการล่า", "เวลาล่า", "XP ที่ได้รับ", "XP / นาที", "XP / ชั่วโมง", "ทองที่ได้รับ", "ทอง / นาที", "ทอง / ชั่วโมง",
      "XP ถึงเลเวลถัดไป", "เลเวลถัดไปใน", "มอนสเตอร์ที่กำจัด", "รอบการล่า", "ประสบการณ์",
      "ทองจากมอนสเตอร์", "หยุดพัก", "ทำต่อ", "เริ่มใหม่", "คัดลอก", "แสดงเสมอ",
      "รอตัวละคร", "เลือกตัวละคร", "หยุดพักแล้ว", "เลเวล", "รอข้อมูล",
      "ทอง: รายรับในยอดเงิน", "เปิดสถิติการล่า"}
  };

  /**
   * Lowercases the tag, turns underscores into hyphens and keeps the part before the first hyphen.
   * For example, "pt_BR" becomes "pt-br" and then "pt", while "fr-FR" becomes "fr", which is not
   * supported, so the result is "en"; null also gives "en".
   */
  public static String normalize(String language) {
    String code = language == null ? "en" : language.toLowerCase(Locale.ROOT).replace("_", "-").split("-")[0];
    for (String value : CODES) if (value.equals(code)) return code;
    return "en";
  }

  /**
   * The result is TEXT[row][column]. For example, text("es_MX", "pause") normalizes to "es" (row
   * 2), finds "pause" at column 14 and returns "Pausar".
   */
  public static String text(String language, String key) {
    String code = normalize(language);
    int index = 0;
    // The index starts at 0 (English), but normalize only returns codes from CODES, so this loop
    // always finds a match.
    for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) index = i;
    for (int i = 0; i < KEYS.length; i++) {
      if (KEYS[i].equals(key)) return TEXT[index][i];
    }
    // An unknown key throws instead of falling back, with the key itself as the message.
    throw new IllegalArgumentException(key);
  }
}
